/*
 * Thin wrappers over android.util.Log that put every message under one tag.
 */
package com.garrotor.advert.internal;

import android.util.Log;

/**
 * The ads SDK's log.
 */
public class Logger {
	private static final String TAG = "VerveAdSDK";

	public static void debug(String message) {
		Log.d(TAG, message);
	}

	public static void debug(String tag, String message) {
		// The log tag stays fixed, so this form folds its own tag into the message as "tag:
		// message".
		Log.d(TAG, tag + ": " + message);
	}

	public static void debug(String message, Throwable throwable) {
		Log.d(TAG, message, throwable);
	}

	public static void info(String message) {
		Log.i(TAG, message);
	}

	public static void warn(String message) {
		Log.w(TAG, message);
	}

	public static void error(String message) {
		Log.e(TAG, message);
	}
}
