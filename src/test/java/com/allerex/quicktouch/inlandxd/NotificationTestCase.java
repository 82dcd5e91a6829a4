package com.allerex.quicktouch.inlandxd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.allerex.quicktouch.inlandxd.messagenotification.service.NotifyAccessibilityForJBMR2;
import com.shere.easytouch.EasyTouchService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** The host as a phone joins it: EasyTouchService and the listener created, an enabled messenger installed. */
@RunWith(RobolectricTestRunner.class)
public abstract class NotificationTestCase {
	protected static final String MESSENGER = "com.tencent.mm";
	protected Context context;
	protected NotifyAccessibilityForJBMR2 listener;
	protected ServiceController<EasyTouchService> easyTouchService;

	@Before
	public void createServices() {
		context = RuntimeEnvironment.getApplication();
		EasyTouchService.notificationMessages.clear();
		install(MESSENGER);
		easyTouchService = Robolectric.buildService(EasyTouchService.class).create();
		listener = Robolectric.buildService(NotifyAccessibilityForJBMR2.class).create().get();
	}

	protected void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = "Messenger";
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	protected StatusBarNotification notification(String packageName, int id, String title, String text) {
		Intent open = new Intent("open").putExtra("id", id);
		Notification notification = new Notification.Builder(context).setContentTitle(title).setContentText(text)
				.setTicker("ticker " + id).setWhen(1000L * id)
				.setContentIntent(PendingIntent.getBroadcast(context, id, open, PendingIntent.FLAG_IMMUTABLE)).build();
		return new StatusBarNotification(packageName, packageName, id, "tag", Process.myUid(), 0, notification,
				Process.myUserHandle(), null, 0);
	}

	protected void post(int count) {
		for (int id = 1; id <= count; id++) {
			listener.onNotificationPosted(notification(MESSENGER, id, "title " + id, "text " + id));
		}
		idle();
	}

	protected Dialog openPanel() {
		easyTouchService.startCommand(0, 1);
		idle();
		return ShadowDialog.getLatestDialog();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
