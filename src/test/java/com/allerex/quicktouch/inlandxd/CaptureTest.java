package com.allerex.quicktouch.inlandxd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;

import com.allerex.quicktouch.inlandxd.bean.EasyTouchMessage;
import com.allerex.quicktouch.inlandxd.messagenotification.filter.NotificationFilter;
import com.allerex.quicktouch.inlandxd.messagenotification.provider.AppListProvider;
import com.allerex.quicktouch.inlandxd.messagenotification.service.NotifyAccessibilityForJBMR2;
import com.shere.easytouch.EasyTouchService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Jobs 2 to 5: the listener, as the host creates it, fills EasyTouchService's list and obeys its commands. */
public class CaptureTest extends NotificationTestCase {
	private final List<EasyTouchMessage> messages = EasyTouchService.notificationMessages;

	@Test
	public void capturesMessageOfEnabledApp() throws Exception {
		List<Intent> otherAppReceived = new ArrayList<Intent>();
		Context otherApp = context.createPackageContext(MESSENGER, 0);
		otherApp.sendBroadcast(new Intent("com.allerex.quicktouch.inlandxd.action_capture_notification")
				.putExtra("easytouchMessage", new EasyTouchMessage()));
		otherApp.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context receiverContext, Intent intent) {
				otherAppReceived.add(intent);
			}
		}, new IntentFilter("com.allerex.quicktouch.inlandxd.action_capture_notification"));
		assertEquals("com.allerex.quicktouch.inlandxd.ACTION_NOTIFY_SERVICE_START",
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
		StatusBarNotification posted = notification(MESSENGER, 7, "Ann", "hello");
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_item);
		contentView.setImageViewBitmap(R.id.icon, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		posted.getNotification().contentView = contentView;
		listener.onNotificationPosted(posted);
		idle();

		assertEquals(1, messages.size());
		assertTrue(otherAppReceived.isEmpty());
		// as an Intent extra travels between processes
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(messages.get(0), 0);
		parcel.setDataPosition(0);
		EasyTouchMessage message = parcel.readParcelable(EasyTouchMessage.class.getClassLoader());
		assertEquals("Ann", message.title);
		assertEquals("hello", message.content);
		assertNotNull(message.icon);
		assertEquals(MESSENGER, message.packageName);
		assertEquals(7000L, message.when);
		assertEquals(7, message.id);
		assertEquals("tag", message.tag);
		assertEquals(posted.getKey(), message.key);
		assertEquals(posted.getNotification().contentIntent, message.pendingIntent);
	}

	@Test
	public void tickerStandsInForMissingTextAndRepostReplaces() {
		StatusBarNotification posted = notification(MESSENGER, 1, "Ann", null);
		posted.getNotification().extras = new Bundle();
		listener.onNotificationPosted(posted);
		listener.onNotificationPosted(notification(MESSENGER, 1, "Ann", "second"));
		idle();

		assertEquals(1, messages.size());
		assertEquals("second", messages.get(0).content);
		messages.clear();
		listener.onNotificationPosted(posted);
		idle();
		assertEquals("ticker 1", messages.get(0).content);
	}

	@Test
	public void passesOverAppsNotEnabledAndUnclearable() {
		install("com.whatsapp");
		listener.onNotificationPosted(notification("com.android.mms", 1, "not installed", "x"));
		listener.onNotificationPosted(notification("com.example.other", 2, "not whitelisted", "x"));
		StatusBarNotification ongoing = notification(MESSENGER, 3, "ongoing", "x");
		ongoing.getNotification().flags |= Notification.FLAG_ONGOING_EVENT;
		StatusBarNotification noClear = notification(MESSENGER, 4, "no clear", "x");
		noClear.getNotification().flags |= Notification.FLAG_NO_CLEAR;
		listener.onNotificationPosted(ongoing);
		listener.onNotificationPosted(noClear);
		selectApps("com.whatsapp");
		NotificationFilter.notifyAppChanged(context);
		idle();
		listener.onNotificationPosted(notification(MESSENGER, 5, "not selected", "x"));
		idle();

		assertTrue(messages.isEmpty());
		assertEquals(Arrays.asList("com.whatsapp"), NotificationFilter.enabledPackages);
	}

	@Test
	public void closedSwitchPassesOverUntilOpened() {
		context.getSharedPreferences(AppListProvider.PREFS_NAME, 0).edit().putBoolean(AppListProvider.KEY_SWITCH_OPEN, false).commit();
		listener = Robolectric.buildService(NotifyAccessibilityForJBMR2.class).create().get();
		post(1);
		assertTrue(messages.isEmpty());

		NotificationFilter.sendSwitchChanged(context, true);
		post(1);
		assertEquals(1, messages.size());
	}

	@Test
	public void removedNotificationLeavesList() {
		post(2);
		listener.onNotificationRemoved(notification(MESSENGER, 1, "title 1", "text 1"));
		idle();

		assertEquals(1, messages.size());
		assertEquals(2, messages.get(0).id);
	}

	@Test
	public void removeCommandsCancelActiveNotifications() throws Exception {
		StatusBarNotification first = notification(MESSENGER, 1, "a", "b");
		shadowOf(listener).addActiveNotification(first);
		shadowOf(listener).addActiveNotification(notification(MESSENGER, 2, "a", "b"));

		context.sendBroadcast(new Intent("com.allerex.quicktouch.inlandxd.command_remove_notification")
				.putExtra("key", first.getKey()));
		idle();
		assertEquals(1, listener.getActiveNotifications().length);
		context.createPackageContext(MESSENGER, 0).sendBroadcast(new Intent("com.allerex.quicktouch.inlandxd.command_removeall_notification"));
		idle();
		assertEquals(1, listener.getActiveNotifications().length);
		context.sendBroadcast(new Intent("com.allerex.quicktouch.inlandxd.command_removeall_notification"));
		idle();
		assertEquals(0, listener.getActiveNotifications().length);
	}

	@Test
	public void packageAddedCommandEnablesIt() {
		context.sendBroadcast(new Intent("com.allerex.quicktouch.inlandxd.NOTIFY_APP_CHANGED")
				.putExtra("ACTION_PACKAGE_ADDED", true).putExtra("pkgName", "com.whatsapp"));
		idle();
		listener.onNotificationPosted(notification("com.whatsapp", 1, "new app", "x"));
		idle();

		assertEquals("new app", messages.get(0).title);
	}

	@Test
	public void filterRulesForSettings() {
		install("com.example.other");
		install("com.whatsapp");
		selectApps("com.whatsapp", "com.viber.voip");

		assertTrue(NotificationFilter.isPackageInstalled(context, MESSENGER));
		assertFalse(NotificationFilter.isPackageInstalled(context, "com.viber.voip"));
		assertTrue(NotificationFilter.isWhitelisted(MESSENGER));
		assertFalse(NotificationFilter.isWhitelisted("com.example.other"));
		assertEquals(Arrays.asList(MESSENGER, "com.whatsapp"), NotificationFilter.getInstalledWhitelist(context));
		assertEquals(Arrays.asList("com.whatsapp"), NotificationFilter.getInstalledWhitelistFiltered(context));
	}

	private void selectApps(String... packageNames) {
		context.getSharedPreferences(AppListProvider.PREFS_NAME, 0).edit()
				.putStringSet(AppListProvider.KEY_SELECTED_APPS, new HashSet<String>(Arrays.asList(packageNames))).commit();
	}
}
