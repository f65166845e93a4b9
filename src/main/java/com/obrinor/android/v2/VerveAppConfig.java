package com.obrinor.android.v2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.obrinor.android.common.Logger;

/**
 * The app's settings: the key=value file app_config.properties in the app's assets, read once.
 */
public class VerveAppConfig {
	private static final String CONFIG_FILE = "app_config.properties";
	private static final String APP_REG_VERSION = "app_reg_version";

	private static Properties properties;

	public static synchronized String getString(String key, String def) {
		if (properties == null) {
			properties = new Properties();
			try (InputStream in = VerveApplication.getInstance().getAssets().open(CONFIG_FILE)) {
				properties.load(in);
			} catch (IOException e) {
				Logger.logWarning("Settings could not be read: " + e.getMessage());
			}
		}
		return properties.getProperty(key, def);
	}

	/**
	 * The version the app registers with, such as "3.2.1".
	 */
	public static String getAppRegVersion() {
		return getString(APP_REG_VERSION, null);
	}
}
