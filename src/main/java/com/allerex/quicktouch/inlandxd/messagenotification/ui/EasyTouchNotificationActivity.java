/*
 * A floating dialog, opened through showNotifications, that lists the messages in
 * EasyTouchService.notificationMessages and lets the user open, swipe away or clear them. The
 * adapter is built from that shared list. While the dialog is started, it listens for capture and
 * cancel broadcasts and, 50 ms after each, re-sizes the list and refreshes the adapter. Start and
 * stop broadcast panel-shown and panel-closed actions. updateLayout picks a collapsed,
 * wrap-content or expanded list height from the message count, and shows divider lines for long
 * lists.
 */
package com.allerex.quicktouch.inlandxd.messagenotification.ui;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent.CanceledException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.RelativeLayout;

import com.allerex.quicktouch.inlandxd.R;
import com.allerex.quicktouch.inlandxd.adapter.NotificationAdapter;
import com.allerex.quicktouch.inlandxd.bean.EasyTouchMessage;
import com.allerex.quicktouch.inlandxd.helper.DisplayUtils;
import com.allerex.quicktouch.inlandxd.ui.ListenHomeDialog;
import com.allerex.quicktouch.inlandxd.ui.SlideListView;
import com.allerex.quicktouch.inlandxd.util.DeviceUtils;
import com.shere.easytouch.EasyTouchService;
import com.shere.simpletools.common.log.LogUtil;

public class EasyTouchNotificationActivity extends ListenHomeDialog implements OnClickListener, OnItemClickListener {
	private NotificationAdapter adapter;
	private SlideListView listView;
	private View clearButton, rootView, backButton, bottomLine, topLine;
	private int collapsedHeight, expandedHeight; // listview折叠和展开后的高度

	/**
	 * Callers go through showNotifications. The context field is set here, before onCreate reads
	 * it.
	 */
	private EasyTouchNotificationActivity(Context context) {
		super(context, R.style.NoticeDialog);
		this.context = context;
	}

	public static void showNotifications(Context context) {
		new EasyTouchNotificationActivity(context).show();

	}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window type is set in onCreate, before show adds the window, so the dialog can
		// appear over other apps from a non-activity context.
		DeviceUtils.init();
		if (DeviceUtils.useErrorWindowType()) {
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
		} else {
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}

		rootView = View.inflate(context, R.layout.notification_listview, null);
		this.setContentView(rootView);

		WindowManager.LayoutParams windowParams = getWindow().getAttributes();
		// The width is fixed at 305 dp; height comes from the layout and updateLayout.
		windowParams.width = DisplayUtils.dipToPx(getContext(), 305);
		this.getWindow().setAttributes(windowParams);
		this.setCanceledOnTouchOutside(true);

		collapsedHeight = DisplayUtils.dipToPx(context, 268); // 折叠后的高度
		expandedHeight = DisplayUtils.dipToPx(context, 412);// 展开后的高度

		listView = this.findViewById(R.id.notification_listview);
		clearButton = this.findViewById(R.id.btn_clear);
		backButton = this.findViewById(R.id.btn_back);
		topLine = this.findViewById(R.id.topline);
		bottomLine = this.findViewById(R.id.bottomline);
		// Sizes the list from the shared message count before the adapter is attached.
		updateLayout();

		adapter = new NotificationAdapter(context, EasyTouchService.notificationMessages);
		listView.setAdapter(adapter);

		rootView.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		listView.setOnItemClickListener(this);

		listView.setOnDismissCallback(new SlideListView.DismissCallback() {

			@Override
			public void onDismiss(int position) {
				// The bounds check ignores a stale position. The layout update and empty check run
				// either way, and the dialog closes once the last message is gone.
				if (adapter.getCount() > position && position >= 0) {
					adapter.messages.remove(position);
					adapter.notifyDataSetChanged();
				}

				updateLayout();

				if (adapter.getCount() == 0) {
					EasyTouchNotificationActivity.this.dismiss();
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		// An empty or null list closes the dialog. dismiss is posted rather than called, so it
		// runs after onStart returns.
		if (EasyTouchService.notificationMessages == null || EasyTouchService.notificationMessages.size() <= 0) {
			// 列表没有成员直接返回
			handler.post(this::dismiss);
		} else {
			Intent intent = new Intent();
			intent.setAction(EasyTouchService.ACTION_NOTIFICATION_PANEL_SHOWN);
			context.sendBroadcast(intent);
		}

		IntentFilter refreshFilter = new IntentFilter("com.allerex.quicktouch.inlandxd.action_capture_notification");
		refreshFilter.addAction("com.allerex.quicktouch.inlandxd.action_cancel_notification");
		// Registered here and unregistered in onStop, so refreshes only happen while the dialog is
		// started.
		context.registerReceiver(refreshReceiver, refreshFilter);
	}

	@Override
	protected void onStop() {
		super.onStop();

		Intent intent = new Intent();
		intent.setAction(EasyTouchService.ACTION_NOTIFICATION_PANEL_CLOSED);
		intent.putExtra("force_show", 1);
		context.sendBroadcast(intent);

		context.unregisterReceiver(refreshReceiver);
	}

	@Override
	public void onBackPressed() {
		this.dismiss();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			this.dismiss();
			break;
		case R.id.btn_clear:
			// Empties the shared list directly, then asks the listener service to cancel every
			// notification through its command action.
			EasyTouchService.notificationMessages.clear();
			adapter.notifyDataSetChanged();
			// 通知系统清除通知
			Intent command_intent = new Intent("com.allerex.quicktouch.inlandxd.command_removeall_notification");
			context.sendBroadcast(command_intent);
			this.dismiss();
			break;
		}

		// Checked after the switch, so a tap on the root view around the panel also closes the
		// dialog.
		if (v.getId() == rootView.getId()) {
			this.dismiss();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		NotificationAdapter notificationAdapter = (NotificationAdapter) adapterView.getAdapter();
		EasyTouchMessage easyTouchMessage = (EasyTouchMessage) notificationAdapter.getItem(position);
		if (easyTouchMessage != null) {

			if (easyTouchMessage.pendingIntent != null) {
				try {
					if ("go_pushtheme".equals(easyTouchMessage.tag)) {
						// easytouch推送，主动cancel
						NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager.cancel(easyTouchMessage.id);
					}
					// If the pending intent was cancelled, send throws CanceledException, which is
					// only logged; the message stays in the list and the dialog stays open.
					easyTouchMessage.pendingIntent.send();
					EasyTouchService.notificationMessages.remove(easyTouchMessage);
					notificationAdapter.notifyDataSetChanged();
					updateLayout();
					this.dismiss();
				} catch (CanceledException e) {
					e.printStackTrace();
					LogUtil.logException("EasyTouchNotificationActivity", e);
				}
			}
		}
	}

	public void updateLayout() {
		// Height depends on the message count: a null list or 0 to 3 messages collapse, 4 wrap
		// content, and 5 or more expand. Example: 4 messages give WRAP_CONTENT, and 5 give
		// expandedHeight.
		if (EasyTouchService.notificationMessages != null && EasyTouchService.notificationMessages.size() > 3) {
			if (EasyTouchService.notificationMessages.size() >= 5) {
				// 高度膨胀
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listView.getLayoutParams();
				layoutParams.height = expandedHeight;
				listView.setLayoutParams(layoutParams);
				listView.invalidate();
			} else {
				// 高度自适应
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listView.getLayoutParams();
				layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
				listView.setLayoutParams(layoutParams);
				listView.invalidate();
			}
		} else {
			// 高度折叠
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listView.getLayoutParams();
			layoutParams.height = collapsedHeight;
			listView.setLayoutParams(layoutParams);
			listView.invalidate();
		}

		// Divider lines show for more than 5 messages or a null list; 5 or fewer hide them.
		if (EasyTouchService.notificationMessages == null || EasyTouchService.notificationMessages.size() > 5) {
			bottomLine.setVisibility(View.VISIBLE);
			topLine.setVisibility(View.VISIBLE);
		} else {
			bottomLine.setVisibility(View.GONE);
			topLine.setVisibility(View.GONE);
		}

	}

	// 动态刷新listview
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			if ("com.allerex.quicktouch.inlandxd.action_capture_notification".equals(action) || "com.allerex.quicktouch.inlandxd.action_cancel_notification".equals(action)) {
				// The refresh runs 50 ms after the broadcast, on the dialog's handler.
				handler.postDelayed(new Runnable() {
					public void run() {
						updateLayout();

						adapter.notifyDataSetChanged();
					}
				}, 50);
			}
		}
	};

	/**
	 * Posts the deferred dismiss from onStart and the delayed refreshes; refreshReceiver reads it
	 * only at receive time, so its later declaration does not matter.
	 */
	private Handler handler = new Handler();
	/**
	 * Set in the constructor and used for inflation, sending broadcasts and registering the
	 * receiver.
	 */
	private Context context;
}
