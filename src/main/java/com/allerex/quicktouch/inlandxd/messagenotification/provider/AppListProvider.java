package com.allerex.quicktouch.inlandxd.messagenotification.provider;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * 可显示通知的程序（白名单）、用户选中的程序和通知开关
 */
public class AppListProvider {
	public static final String PREFS_NAME = "notification_settings";
	public static final String KEY_SELECTED_APPS = "selected_apps";
	public static final String KEY_SWITCH_OPEN = "switch_open";

	private static final String[] WHITELIST = { "com.android.mms", "com.google.android.apps.messaging",
			"com.tencent.mm", "com.tencent.mobileqq", "com.whatsapp", "com.facebook.orca",
			"jp.naver.line.android", "org.telegram.messenger", "com.viber.voip", "com.kakao.talk" };

	public static List<String> getWhitelist() {
		return new ArrayList<String>(Arrays.asList(WHITELIST));
	}

	/**
	 * 用户选中的程序，未保存过时为整个白名单
	 */
	public static List<String> getSelectedApps(Context context) {
		Set<String> selected = getPreferences(context).getStringSet(KEY_SELECTED_APPS, null);
		return selected == null ? getWhitelist() : new ArrayList<String>(selected);
	}

	public static boolean isNotificationSwitchOpen(Context context) {
		return getPreferences(context).getBoolean(KEY_SWITCH_OPEN, true);
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
