package com.allerex.quicktouch.inlandxd.util;

import android.os.Build;

import java.util.Arrays;
import java.util.List;

public class DeviceUtils {
	// 这些厂商的系统把TYPE_SYSTEM_ALERT窗口放在状态栏下面
	private static final List<String> ERROR_WINDOW_TYPE_MANUFACTURERS = Arrays.asList("xiaomi", "meizu");
	private static String manufacturer;

	public static void init() {
		manufacturer = String.valueOf(Build.MANUFACTURER).toLowerCase();
	}

	public static boolean useErrorWindowType() {
		return ERROR_WINDOW_TYPE_MANUFACTURERS.contains(manufacturer);
	}
}
