/*
 * Wraps android.util.Log with info, debug and error calls that log only when the DEBUG constant is
 * true; while it is false, every call does nothing.
 */
package com.telsafen.apptoola.utils;

import android.util.Log;

public class Logcat {

	private static final boolean DEBUG = false;

	public static void LogInfo(String tag, String message) {
		if (DEBUG)
			Log.i(tag, message);
	}

	public static void Log(String tag, String message) {
		if (DEBUG)
			Log.d(tag, message);
	}

	public static void LogError(String tag, String message) {
		if (DEBUG)
			Log.e(tag, message);
	}

}
