/*
 * A notification listener that mirrors clearable notifications from enabled packages into app
 * broadcasts and accepts commands to cancel them. On create it registers a permission-guarded
 * receiver, announces its start, and seeds NotificationFilter's whitelist, enabledPackages and
 * switchOpen fields, which that receiver then keeps current. Each posted notification is checked
 * on the handler against the switch, enabledPackages and the clearable flags. It is then packed
 * into an EasyTouchMessage, with title, text and icon for whitelisted apps, and broadcast as a
 * capture action. Removals skip the switch check and are broadcast as a cancel action.
 */
package com.allerex.quicktouch.inlandxd.messagenotification.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import com.allerex.quicktouch.inlandxd.bean.EasyTouchMessage;
import com.allerex.quicktouch.inlandxd.messagenotification.filter.NotificationFilter;
import com.allerex.quicktouch.inlandxd.messagenotification.provider.AppListProvider;
import com.shere.simpletools.common.log.LogUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

/**
 * NewApi lint is suppressed here; the getKey call is guarded by an SDK_INT check for KITKAT_WATCH,
 * and the key-based cancelNotification by one for LOLLIPOP.
 */
@SuppressLint("NewApi")
public class NotifyAccessibilityForJBMR2 extends NotificationListenerService {
	/** 只有本程序（同签名）能收发的命令与通知广播 */
	public static final String PERMISSION = "com.allerex.quicktouch.inlandxd.permission.NOTIFICATION";

	private String logTag = getClass().getSimpleName();
	/**
	 * Created with the service instance, so it posts to the looper of the thread that constructs
	 * the service; all posted-notification work runs there.
	 */
	private Handler handler = new Handler();

	private BroadcastReceiver commandReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.allerex.quicktouch.inlandxd.command_removeall_notification".equals(action)) {
				NotifyAccessibilityForJBMR2.this.cancelAllNotifications();
			} else if ("com.allerex.quicktouch.inlandxd.command_remove_notification".equals(action)) {
				// Below Lollipop the notification is found by package, tag and id, and a missing
				// id extra becomes 0. From Lollipop on, only the key extra is used.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					NotifyAccessibilityForJBMR2.this.cancelNotification(intent.getStringExtra("pkgName"), intent.getStringExtra("tag"), intent.getIntExtra("id", 0));
				} else {
					try {
						NotifyAccessibilityForJBMR2.this.cancelNotification(intent.getStringExtra("key"));
					} catch (Exception e) {
						e.printStackTrace();
						LogUtil.logException(logTag, e);

					} catch (Throwable e) {
						e.printStackTrace();
						LogUtil.logException(logTag, e);

					}
				}
			} else if ("com.allerex.quicktouch.inlandxd.NOTIFY_APP_CHANGED".equals(action)) {
				// A package-added broadcast appends that one name as it stands. Any other app
				// change, including one without the extra, rebuilds the list from installed
				// selected apps.
				boolean isPkgAdded = intent.getBooleanExtra("ACTION_PACKAGE_ADDED", false);
				if (isPkgAdded) {
					// The list is created here if needed, wrapped as synchronized to match the
					// type refreshWhitelist installs.
					if (NotificationFilter.enabledPackages == null) {
						NotificationFilter.enabledPackages = Collections.synchronizedList(new ArrayList<String>());
					}

					NotificationFilter.enabledPackages.add(intent.getStringExtra("pkgName"));

				} else {

					refreshWhitelist();
				}
			} else if ("com.allerex.quicktouch.inlandxd.ACTION_NOTIFICATION_SWITCH_CHANGED".equals(action)) {
				// A missing isOpen extra defaults to true, which turns capture on.
				NotificationFilter.switchOpen = intent.getBooleanExtra("isOpen", true);
			}
		}

	};

	@Override
	public void onCreate() {
		super.onCreate();

		IntentFilter filter = new IntentFilter("com.allerex.quicktouch.inlandxd.command_removeall_notification");
		filter.addAction("com.allerex.quicktouch.inlandxd.command_remove_notification");
		filter.addAction("com.allerex.quicktouch.inlandxd.NOTIFY_APP_CHANGED");
		filter.addAction("com.allerex.quicktouch.inlandxd.ACTION_NOTIFICATION_SWITCH_CHANGED");
		// Because PERMISSION is passed, only senders holding it reach this receiver. The null
		// handler means onReceive runs on the main thread.
		this.registerReceiver(commandReceiver, filter, PERMISSION, null);

		NotificationFilter.sendServiceStart(this.getApplicationContext());

		// Assigned here so that isWhitelisted finds it already loaded.
		NotificationFilter.whitelist = AppListProvider.getWhitelist();

		// Until this runs, enabledPackages may be null and every notification is skipped.
		refreshWhitelist();

		NotificationFilter.switchOpen = AppListProvider.isNotificationSwitchOpen(this.getApplicationContext());
	}

	public void refreshWhitelist() {
		// The list is replaced with a new object rather than edited in place, so code still
		// holding the old reference keeps reading the old contents.
		NotificationFilter.enabledPackages = Collections.synchronizedList(NotificationFilter.getInstalledWhitelistFiltered(this.getApplicationContext()));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onCreate.
		this.unregisterReceiver(commandReceiver);
	}

	@Override
	public void onNotificationPosted(final StatusBarNotification statusBarNotification) {
		// 收到通知

		handler.post(new Runnable() {
			// This runs later on the handler's thread, so the switch and lists are read at that
			// moment, not when the notification arrived.
			public void run() {
				// Any failed check drops the notification silently: a null record, an empty
				// package name, the switch off, no list yet, or a package not enabled.
				if (statusBarNotification == null
						|| TextUtils.isEmpty(statusBarNotification.getPackageName())
						|| !NotificationFilter.switchOpen
						|| NotificationFilter.enabledPackages == null
						|| !NotificationFilter.enabledPackages.contains(statusBarNotification.getPackageName())) {
					// 如果关闭开关/或者不再白名单，直接返回
					return;
				}

				final Notification notification = statusBarNotification.getNotification();

				// Ongoing and no-clear notifications are skipped, so only ones the user could
				// dismiss are mirrored.
				if (notification == null || !NotificationFilter.isClearable(notification.flags)) {
					return;
				}

				final EasyTouchMessage easytouchMessage = new EasyTouchMessage();
				// Ticker text is the fallback content; EXTRA_TEXT replaces it below when present
				// and non-empty.
				if (notification.tickerText != null)
					easytouchMessage.content = notification.tickerText.toString();
				easytouchMessage.packageName = statusBarNotification.getPackageName();
				easytouchMessage.when = notification.when;
				easytouchMessage.pendingIntent = notification.contentIntent;
				easytouchMessage.id = statusBarNotification.getId();
				easytouchMessage.tag = statusBarNotification.getTag();
				// getKey exists from API 20; on older releases key stays unset. The cancel command
				// reads the key only from Lollipop on.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
					easytouchMessage.key = statusBarNotification.getKey();
				}
				try {
					// Only whitelisted packages get title, text and icon. The empty branch falls
					// through to the send, so other enabled packages are still broadcast with just
					// ticker text, time, intent and ids.
					if (TextUtils.isEmpty(statusBarNotification.getPackageName())
							|| !NotificationFilter.isWhitelisted(statusBarNotification.getPackageName())) {

					} else {
						try {
							// extras is read through reflection. Any failure is logged, and the
							// message keeps its ticker content and an unset title.
							Field extras = Notification.class.getField("extras");
							extras.setAccessible(true);
							Bundle bundle = (Bundle) extras.get(notification);
							if (bundle != null) {
								String title = bundle.getString(Notification.EXTRA_TITLE);
								CharSequence text = bundle.getCharSequence(Notification.EXTRA_TEXT);
								// Empty values leave the earlier ones in place. Example: a
								// notification with text but no title keeps title unset and
								// replaces content with the text.
								if (!TextUtils.isEmpty(title)) {
									easytouchMessage.title = title;
								}
								if (!TextUtils.isEmpty(text)) {
									easytouchMessage.content = text.toString();
								}
							}
						} catch (Exception e) {
							LogUtil.logException(logTag, e);
							e.printStackTrace();
						}
						// If contentView is null or not a ViewGroup, apply or the cast throws.
						// That is caught and logged, localView stays null, and no icon is set.
						RemoteViews remoteViews = notification.contentView;
						ViewGroup localView = null;
						try {
							// Inflates the remote layout in this app's context under a throwaway
							// RelativeLayout parent, only to inspect the resulting views.
							localView = (ViewGroup) remoteViews.apply(NotifyAccessibilityForJBMR2.this.getApplicationContext(), new RelativeLayout(NotifyAccessibilityForJBMR2.this.getApplicationContext()));
						} catch (Exception e) {
							e.printStackTrace();
							LogUtil.logException(logTag, e);
						}
						if (null != localView) {
							// Only direct children are scanned, and a later match overwrites an
							// earlier one. Example: children [ImageView A, TextView, ImageView B],
							// both holding bitmaps, give B's bitmap.
							for (int i = 0; i < localView.getChildCount(); i++) {
								View childView = localView.getChildAt(i);
								if ((childView instanceof ImageView) && ((ImageView) childView).getDrawable() != null) {
									if (((ImageView) childView).getDrawable() instanceof BitmapDrawable) {
										easytouchMessage.icon = ((BitmapDrawable) ((ImageView) childView).getDrawable()).getBitmap();
									}
								}
							}
						}
					}

					// Sent with PERMISSION, so only receivers holding that permission get the
					// message.
					Intent intent = new Intent("com.allerex.quicktouch.inlandxd.action_capture_notification");
					intent.putExtra("easytouchMessage", easytouchMessage);
					NotifyAccessibilityForJBMR2.this.getApplicationContext().sendBroadcast(intent, PERMISSION);
				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.logException(logTag, e);

				}

			}
		});
	}

	/**
	 * Runs the enabled-package and clearable checks of a post but not the switch check. It builds
	 * and sends the message directly instead of posting to the handler.
	 */
	@Override
	public void onNotificationRemoved(StatusBarNotification statusBarNotification) {

		// 通知被移除
		if (statusBarNotification == null || statusBarNotification.getNotification() == null
				|| TextUtils.isEmpty(statusBarNotification.getPackageName())
				|| !NotificationFilter.isClearable(statusBarNotification.getNotification().flags)
				|| NotificationFilter.enabledPackages == null
				|| !NotificationFilter.enabledPackages.contains(statusBarNotification.getPackageName())) {
			//不通知

			return;
		} else {

			Notification notification = statusBarNotification.getNotification();
			// Only ticker text, package name, id, tag and key are filled; title, icon, time and
			// pending intent stay unset.
			final EasyTouchMessage easytouchMessage = new EasyTouchMessage();
			if (notification.tickerText != null)
				easytouchMessage.content = notification.tickerText.toString();
			easytouchMessage.packageName = statusBarNotification.getPackageName();
			easytouchMessage.id = statusBarNotification.getId();
			easytouchMessage.tag = statusBarNotification.getTag();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
				easytouchMessage.key = statusBarNotification.getKey();
			}
			try {
				// A failed send is logged, and the removal is then not reported.
				Intent intent = new Intent("com.allerex.quicktouch.inlandxd.action_cancel_notification");
				intent.putExtra("easytouchMessage", easytouchMessage);
				this.getApplicationContext().sendBroadcast(intent, PERMISSION);

			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.logException(logTag, e);

			}

		}
	}
}
