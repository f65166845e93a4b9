package com.obrinor.android.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.obrinor.android.pushnotifications.VervePushUtils;
import com.obrinor.android.v2.VerveAppConfig;
import com.obrinor.android.v2.VerveApplication;

/**
 * The user's settings, kept in the app's private "settings" preferences.
 */
public class SettingsManager {
	private static final String PREFS_NAME = "settings";
	private static final String PUSH_ENABLED = "push_enabled";
	private static final String PUSH_VIBRATION = "push_vibration";
	private static final String PUSH_SOUND = "push_sound";
	private static final String PUSH_TAG_PREFIX = "push_tag_";

	private static SettingsManager instance;

	public enum CategoryLayoutMode {
	}

	private final SharedPreferences prefs;

	private SettingsManager(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized SettingsManager getInstance() {
		if (instance == null) {
			instance = new SettingsManager(VerveApplication.getInstance());
		}
		return instance;
	}

	public void setPushEnabled(boolean enabled) {
		prefs.edit().putBoolean(PUSH_ENABLED, enabled).apply();
	}

	public boolean isPushVibrationEnabled() {
		return prefs.getBoolean(PUSH_VIBRATION, true);
	}

	public void setPushVibrationEnabled(boolean enabled) {
		prefs.edit().putBoolean(PUSH_VIBRATION, enabled).apply();
	}

	public boolean isPushSoundEnabled() {
		return prefs.getBoolean(PUSH_SOUND, true);
	}

	public void setPushSoundEnabled(boolean enabled) {
		prefs.edit().putBoolean(PUSH_SOUND, enabled).apply();
	}

	/**
	 * The app's push tags: the comma-separated list that the app's settings hold under the push
	 * provider's tags key; empty when no provider is configured.
	 */
	public String[] getPushTags() {
		String key = VervePushUtils.getTagsKeyString();
		String tags = key == null ? null : VerveAppConfig.getString(key, null);
		return TextUtils.isEmpty(tags) ? new String[0] : tags.split("\\s*,\\s*");
	}

	/**
	 * A tag is on until the user turns it off.
	 */
	public boolean isPushNotificationTagEnabled(String tag) {
		return prefs.getBoolean(PUSH_TAG_PREFIX + tag, true);
	}
}
