package com.allerex.quicktouch.inlandxd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/** Job 1: EasyTouchService started opens the panel with the captured messages; the README's start command. */
public class StartTest extends NotificationTestCase {

	@Test
	public void startOpensPanelWithCapturedMessages() {
		post(2);
		Dialog panel = openPanel();

		assertTrue(panel.isShowing());
		ListView list = panel.findViewById(R.id.notification_listview);
		assertEquals(2, list.getChildCount());
		for (int i = 0; i < list.getChildCount(); i++) {
			String title = ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString();
			String content = ((TextView) list.getChildAt(i).findViewById(R.id.content)).getText().toString();
			System.out.println("panel row " + i + ": " + title + " | " + content);
			assertEquals("title " + (2 - i), title);
			assertEquals("text " + (2 - i), content);
		}
	}
}
