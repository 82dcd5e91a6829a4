// Stand-in for the maker's log library, which can't be had: it logs the exception with android.util.Log.
package com.shere.simpletools.common.log;

import android.util.Log;

public class LogUtil {
	public static void logException(String tag, Throwable e) {
		Log.e(tag, String.valueOf(e), e);
	}
}
