package com.allerex.quicktouch.inlandxd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allerex.quicktouch.inlandxd.helper.DisplayUtils;
import com.shere.easytouch.EasyTouchService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.List;

/** Jobs 6 and 7: the panel as EasyTouchService opens it. */
public class PanelTest extends NotificationTestCase {

	@Test
	public void rowShowsAppIconAndLabelWhereMessageHasNone() {
		listener.onNotificationPosted(notification(MESSENGER, 1, null, "text"));
		idle();
		View row = ((ListView) openPanel().findViewById(R.id.notification_listview)).getChildAt(0);

		assertEquals("Messenger", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
		assertFalse(((TextView) row.findViewById(R.id.time)).getText().toString().isEmpty());
	}

	@Test
	public void listHeightAndLinesFollowCountAsCapturesArrive() {
		post(3);
		Dialog panel = openPanel();
		ListView list = panel.findViewById(R.id.notification_listview);
		assertEquals(DisplayUtils.dipToPx(context, 268), list.getLayoutParams().height);

		int[] heights = { ListView.LayoutParams.WRAP_CONTENT, DisplayUtils.dipToPx(context, 412), DisplayUtils.dipToPx(context, 412) };
		for (int count = 4; count <= 6; count++) {
			post(count);
			refresh();
			assertEquals(count, list.getAdapter().getCount());
			assertEquals(heights[count - 4], list.getLayoutParams().height);
			assertEquals(count > 5 ? View.VISIBLE : View.GONE, panel.findViewById(R.id.topline).getVisibility());
			assertEquals(count > 5 ? View.VISIBLE : View.GONE, panel.findViewById(R.id.bottomline).getVisibility());
		}
		listener.onNotificationRemoved(notification(MESSENGER, 6, "title 6", "text 6"));
		refresh();
		assertEquals(5, list.getAdapter().getCount());
	}

	@Test
	public void tapOnRowSendsItsIntentDropsItAndCloses() {
		post(2);
		EasyTouchService.notificationMessages.get(1).tag = "go_pushtheme";
		NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
		notificationManager.notify(1, notification(MESSENGER, 1, "own", "push").getNotification());
		Dialog panel = openPanel();
		ListView list = panel.findViewById(R.id.notification_listview);
		list.performItemClick(list.getChildAt(1), 1, 1);
		idle();

		assertEquals(1, lastBroadcasts(2).get(0).getIntExtra("id", 0));
		assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
		assertEquals(2, EasyTouchService.notificationMessages.get(0).id);
		assertEquals(1, EasyTouchService.notificationMessages.size());
		assertFalse(panel.isShowing());
	}

	@Test
	public void clearEmptiesListRemovesAllAndCloses() {
		post(2);
		shadowOf(listener).addActiveNotification(notification(MESSENGER, 1, "a", "b"));
		Dialog panel = openPanel();
		panel.findViewById(R.id.btn_clear).performClick();
		idle();

		assertTrue(EasyTouchService.notificationMessages.isEmpty());
		assertEquals(0, listener.getActiveNotifications().length);
		assertFalse(panel.isShowing());
	}

	@Test
	public void backButtonBackKeyRootAndOutsideClose() {
		post(1);
		Dialog panel = openPanel();
		assertEquals(EasyTouchService.ACTION_NOTIFICATION_PANEL_SHOWN, lastBroadcasts(1).get(0).getAction());
		panel.findViewById(R.id.btn_back).performClick();
		assertFalse(panel.isShowing());
		Intent closed = lastBroadcasts(1).get(0);
		assertEquals(EasyTouchService.ACTION_NOTIFICATION_PANEL_CLOSED, closed.getAction());
		assertEquals(1, closed.getIntExtra("force_show", 0));

		panel = openPanel();
		panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(panel.isShowing());

		panel = openPanel();
		((View) panel.findViewById(R.id.btn_back).getParent()).performClick();
		assertFalse(panel.isShowing());

		panel = openPanel();
		panel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		assertFalse(panel.isShowing());
		assertEquals(1, EasyTouchService.notificationMessages.size());
	}

	@Test
	public void swipedRowsAreDroppedAndTheLastClosesPanel() {
		post(2);
		Dialog panel = openPanel();
		ListView list = panel.findViewById(R.id.notification_listview);
		swipe(list, 0.1f);
		assertEquals(2, EasyTouchService.notificationMessages.size());

		swipe(list, 0.9f);
		assertEquals(1, EasyTouchService.notificationMessages.size());
		assertEquals(1, EasyTouchService.notificationMessages.get(0).id);
		assertTrue(panel.isShowing());
		swipe(list, 0.9f);
		assertTrue(EasyTouchService.notificationMessages.isEmpty());
		assertFalse(panel.isShowing());
	}

	@Test
	public void emptyListClosesPanel() {
		Dialog panel = openPanel();

		assertFalse(panel.isShowing());
	}

	@Test
	public void windowTypeFollowsDevice() {
		post(1);
		assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, openPanel().getWindow().getAttributes().type);
		ShadowBuild.setManufacturer("Xiaomi");
		assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, openPanel().getWindow().getAttributes().type);
	}

	@Test
	public void homeKeyClosesPanel() {
		post(1);
		Dialog panel = openPanel();
		context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
		idle();
		assertTrue(panel.isShowing());

		context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		idle();
		assertFalse(panel.isShowing());
	}

	private void refresh() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private List<Intent> lastBroadcasts(int count) {
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		return broadcasts.subList(broadcasts.size() - count, broadcasts.size());
	}

	/** Drags the first row sideways over the given part of the list's width. */
	private void swipe(ListView list, float part) {
		float y = list.getChildAt(0).getTop() + list.getChildAt(0).getHeight() / 2f;
		float x = list.getWidth() / 20f;
		long time = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			float at = action == MotionEvent.ACTION_DOWN ? x : x + part * list.getWidth();
			list.dispatchTouchEvent(MotionEvent.obtain(time, time += 10, action, at, y, 0));
		}
		idle();
	}
}
