/*
 * Thin wrappers over android.util.Log that tag every message "SinaPush" at info, debug, error or
 * verbose level.
 */
package com.sina.push.utils;

import android.util.Log;

/** The library's log. */
public class LogUtil {
	private static final String TAG = "SinaPush";

	public static void info(String message) {
		Log.i(TAG, message);
	}

	public static void debug(String message) {
		Log.d(TAG, message);
	}

	public static void error(String message) {
		Log.e(TAG, message);
	}

	public static void verbose(String message) {
		Log.v(TAG, message);
	}
}
