package com.shere.easytouch;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.text.TextUtils;

import com.allerex.quicktouch.inlandxd.bean.EasyTouchMessage;
import com.allerex.quicktouch.inlandxd.messagenotification.service.NotifyAccessibilityForJBMR2;
import com.allerex.quicktouch.inlandxd.messagenotification.ui.EasyTouchNotificationActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 程序的主服务：保存捕获到的通知消息，并打开通知面板
 */
public class EasyTouchService extends Service {
	public static final String ACTION_NOTIFICATION_PANEL_SHOWN = "com.allerex.quicktouch.inlandxd.ACTION_NOTIFICATION_PANEL_SHOWN";
	public static final String ACTION_NOTIFICATION_PANEL_CLOSED = "com.allerex.quicktouch.inlandxd.ACTION_NOTIFICATION_PANEL_CLOSED";
	public static List<EasyTouchMessage> notificationMessages = new ArrayList<EasyTouchMessage>();

	private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			EasyTouchMessage message = intent.getParcelableExtra("easytouchMessage");
			if (message == null) {
				return;
			}
			// 同一条通知只保留最新的
			for (int i = 0; i < notificationMessages.size(); i++) {
				EasyTouchMessage old = notificationMessages.get(i);
				if (old.id == message.id && TextUtils.equals(old.packageName, message.packageName)
						&& TextUtils.equals(old.tag, message.tag)) {
					notificationMessages.remove(i);
					break;
				}
			}
			if ("com.allerex.quicktouch.inlandxd.action_capture_notification".equals(intent.getAction())) {
				notificationMessages.add(0, message);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter("com.allerex.quicktouch.inlandxd.action_capture_notification");
		filter.addAction("com.allerex.quicktouch.inlandxd.action_cancel_notification");
		registerReceiver(notificationReceiver, filter, NotifyAccessibilityForJBMR2.PERMISSION, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		EasyTouchNotificationActivity.showNotifications(this);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(notificationReceiver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
