/*
 * Saves single values into named private SharedPreferences files, one key per call.
 */
package com.garrotor.advert.internal;

import android.content.Context;

/**
 * Writes one value into the named private preferences.
 */
public class PreferenceWriter {

	public static void putBoolean(Context context, String prefsName, String key, boolean value) {
		// apply changes the in-memory preferences at once and writes to disk asynchronously,
		// reporting no failure to the caller.
		context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
	}

	public static void putString(Context context, String prefsName, String key, String value) {
		context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}

	public static void putLong(Context context, String prefsName, String key, long value) {
		context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
	}
}
