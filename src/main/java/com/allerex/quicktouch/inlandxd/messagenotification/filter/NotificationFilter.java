/*
 * Static helpers that decide which apps' notifications get captured, and that announce setting
 * changes by broadcast. The whitelist, enabledPackages and switchOpen fields are process-wide
 * state. The listener service in this document fills them on create and from its broadcast
 * receiver, and reads them for each posted or removed notification. getInstalledWhitelist and
 * getInstalledWhitelistFiltered intersect a provider's package list with the packages
 * PackageManager reports as installed. The send and notify methods only broadcast actions.
 */
package com.allerex.quicktouch.inlandxd.messagenotification.filter;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.allerex.quicktouch.inlandxd.messagenotification.provider.AppListProvider;
import com.shere.simpletools.common.log.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class NotificationFilter {
	private static final String logTag = NotificationFilter.class
			.getSimpleName();
	/**
	 * Loaded from AppListProvider by isWhitelisted while still null; the service also assigns it
	 * directly on create.
	 */
	public static List<String> whitelist;
	/**
	 * Installed apps the user selected. It stays null until the service sets it, and while null
	 * every notification is skipped.
	 */
	public static List<String> enabledPackages;
	/**
	 * Master capture switch. It is false by default until the service reads the stored value on
	 * create or a switch broadcast arrives.
	 */
	public static boolean switchOpen;

	/**
	 * 判断pkgName对应的程序是否安装
	 */
	public static boolean isPackageInstalled(Context context, String pkgName) {
		final PackageManager packageManager = context.getPackageManager();
		// A missing package throws NameNotFoundException, which is only logged; info then stays
		// null, so the method returns false.
		PackageInfo info = null;
		try {
			info = packageManager.getPackageInfo(pkgName, 0);
		} catch (NameNotFoundException e) {
			LogUtil.logException(logTag, e);
		}
		return info != null;
	}

	/**
	 * 向系统发出广播，通知系统“是否开启通知”这个功能的开关有了变化
	 */
	public static void sendSwitchChanged(Context context, boolean isOpen) {
		Intent intent = new Intent("com.allerex.quicktouch.inlandxd.ACTION_NOTIFICATION_SWITCH_CHANGED");
		// The service reads this extra with a default of true, so a broadcast without it counts as
		// switched on.
		intent.putExtra("isOpen", isOpen);
		context.sendBroadcast(intent);
	}

	/**
	 * 发送通知服务已启动的广播
	 */
	public static void sendServiceStart(Context context) {
		try {
			Intent intent = new Intent("com.allerex.quicktouch.inlandxd.ACTION_NOTIFY_SERVICE_START");
			context.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.logException(logTag, e);

		}
	}

	/**
	 * 通知系统某个app情况发生变化，需要更新
	 */
	public static void notifyAppChanged(Context context) {
		// No ACTION_PACKAGE_ADDED extra is set, so the service's receiver takes the else branch
		// and rebuilds enabledPackages in full.
		Intent intent = new Intent("com.allerex.quicktouch.inlandxd.NOTIFY_APP_CHANGED");
		context.sendBroadcast(intent);
	}

	/**
	 * 是否包含在白名单中
	 */
	public static boolean isWhitelisted(String pkgName) {
		if (whitelist == null) {
			whitelist = AppListProvider.getWhitelist();
		}
		// Matching uses equals on the exact package name, with no prefix or case folding.
		return whitelist.contains(pkgName);
	}

	/**
	 * 获得已经安装的程序中的PackageName
	 */
	private static ArrayList<String> getInstalledPackageNames(Context context) {
		final PackageManager packageManager = context.getPackageManager();
		ArrayList<String> installedPackages = new ArrayList<String>();
		List<PackageInfo> packages = packageManager.getInstalledPackages(0);
		for (int i = 0; i < packages.size(); i++) {
			PackageInfo packageInfo = packages.get(i);
			installedPackages.add(packageInfo.packageName);
		}
		return installedPackages;
	}

	/**
	 * 获得所有安装的程序中包含在白名单中的程序
	 */
	public static ArrayList<String> getInstalledWhitelist(Context context) {
		ArrayList<String> installedWhitelist = new ArrayList<String>();
		ArrayList<String> installedPackages = getInstalledPackageNames(context);
		// The outer loop walks the whitelist, so results keep whitelist order, and break stops at
		// the first matching installed name. Example: whitelist [a, b, c] with installed [c, a]
		// gives [a, c].
		for (String whitelistedApp : AppListProvider.getWhitelist()) {
			for (String installedPackage : installedPackages) {
				if (installedPackage != null
						&& installedPackage.equals(whitelistedApp)) {
					installedWhitelist.add(installedPackage);
					break;
				}
			}
		}
		return installedWhitelist;
	}

	/**
	 * 获得所有安装的程序中包含在白名单中的程序并且剔除用户没有选中的
	 */
	public static ArrayList<String> getInstalledWhitelistFiltered(
			Context context) {
		ArrayList<String> installedWhitelist = new ArrayList<String>();
		ArrayList<String> installedPackages = getInstalledPackageNames(context);
		// This is the same intersection as above, but it starts from the user's selected apps, so
		// a selected app that is no longer installed is dropped.
		for (String whitelistedApp : AppListProvider.getSelectedApps(context)) {
			for (String installedPackage : installedPackages) {
				if (installedPackage != null
						&& installedPackage.equals(whitelistedApp)) {
					installedWhitelist.add(installedPackage);
					break;
				}
			}
		}
		return installedWhitelist;
	}

	/**
	 * 是否可清除
	 */
	public static boolean isClearable(int notificationFlags) {
		// Either flag alone makes a notification non-clearable; flags of 0 give true.
		boolean ongoing = (notificationFlags & Notification.FLAG_ONGOING_EVENT) != 0;
		boolean noClear = (notificationFlags & Notification.FLAG_NO_CLEAR) != 0;
		return !ongoing && !noClear;
	}
}
