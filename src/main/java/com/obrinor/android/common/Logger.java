package com.obrinor.android.common;

import android.util.Log;

/**
 * The app's log. Debug lines are written only when the "Verve" tag is loggable at DEBUG.
 */
public class Logger {
	private static final String TAG = "Verve";

	public static boolean isDebugEnabled() {
		return Log.isLoggable(TAG, Log.DEBUG);
	}

	public static void logDebug(String message) {
		if (isDebugEnabled()) {
			Log.d(TAG, message);
		}
	}

	public static void logWarning(String message) {
		Log.w(TAG, message);
	}
}
