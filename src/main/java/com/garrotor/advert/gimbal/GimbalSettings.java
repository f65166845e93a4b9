/*
 * Stores the Gimbal enabled flag and API key as shared preferences; writes go through
 * PreferenceWriter, while reads open the same file directly.
 */
package com.garrotor.advert.gimbal;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrotor.advert.internal.PreferenceWriter;

/**
 * Keeps the Gimbal enabled flag and API key in the private "verveapi_gimbal" preferences file
 * (MODE_PRIVATE).
 */
public class GimbalSettings {

	private static final String PREFS_NAME = "verveapi_gimbal";
	private static final String ENABLED_KEY = "GeofenceSettings.GimbalEnabled";
	private static final String API_KEY_KEY = "GeofenceSettings.GimbalAPI_KEY";

	/**
	 * Returned when the enabled flag has never been written.
	 */
	private static boolean defaultEnabled = false;

	public static void setGimbalEnabled(Context context, boolean enabled) {
		PreferenceWriter.putBoolean(context, PREFS_NAME, ENABLED_KEY, enabled);
	}

	public static boolean isGimbalEnabled(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return pref.getBoolean(ENABLED_KEY, defaultEnabled);
	}

	public static String getGimbalAPIKey(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Returns an empty string, not null, when no key has been stored.
		return pref.getString(API_KEY_KEY, "");
	}

	public static void setGimbalAPIKey(Context context, String key) {
		PreferenceWriter.putString(context, PREFS_NAME, API_KEY_KEY, key);
	}

}
