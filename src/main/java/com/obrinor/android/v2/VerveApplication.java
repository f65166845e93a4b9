/*
 * Sets up the app's services once on create, each from keys in the app settings: crash reporting,
 * push, the advertising geofence settings, the content API and the page-view handler built on it.
 * The app keeps itself in a static field so other classes can reach the context through
 * getInstance.
 */
package com.obrinor.android.v2;

import android.app.Application;
import android.text.TextUtils;

import com.garrotor.advert.geofence.GeofenceSettings;
import com.garrotor.advert.geofence.GeofenceUtils;
import com.garrotor.advert.gimbal.GimbalSettings;
import com.garrotor.capi.Verve;
import com.garrotor.capi.VerveContentService;
import com.obrinor.android.managers.PageviewHandler;
import com.obrinor.android.opt.lee.StLouisPageviewHandler;
import com.obrinor.android.pushnotifications.VervePushUtils;
import com.urbanairship.UAirship;

import java.util.HashMap;
import java.util.Map;

import si.garratia.tumivut.Tumivut;

/**
 * The app: on create it reads the settings and starts crash reporting, push, Gimbal, active
 * geofencing, the content API and the page-view handler.
 */
public class VerveApplication extends Application {
	private static VerveApplication instance;

	private PageviewHandler pageviewHandler;

	public static VerveApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This must be set before anything else, because VerveAppConfig reads its asset file
		// through getInstance and the first getString comes just below.
		instance = this;

		Map<String, String> reporting = new HashMap<String, String>();
		reporting.put("service.url", VerveAppConfig.getString("tumivut_service_url", null));
		Tumivut.init(this, VerveAppConfig.getString("tumivut_key", null), reporting);

		// Take-off happens only with a valid push configuration; the push components are then
		// enabled or disabled to match whether push is configured at all.
		if (VervePushUtils.isUAPushConfigValid()) {
			UAirship.takeOff(this);
		}
		VervePushUtils.setUAComponentsEnabled(this, VervePushUtils.isPushConfigured());

		String gimbalKey = VerveAppConfig.getString("gimbal_api_key", "");
		GimbalSettings.setGimbalAPIKey(this, gimbalKey);
		// A missing key reads as "", so this feature is turned off.
		GimbalSettings.setGimbalEnabled(this, !TextUtils.isEmpty(gimbalKey));
		GeofenceUtils.setServerUrl(this, VerveAppConfig.getString("ads_server_url", null));
		GeofenceSettings.setActiveGeofencingEnabled(this,
				Boolean.parseBoolean(VerveAppConfig.getString("active_geofencing_enabled", "false")));

		Verve api = new VerveContentService();
		pageviewHandler = new StLouisPageviewHandler();
		pageviewHandler.init(this, api);
	}

	/**
	 * The page-view handler, to which the app reports what the user does.
	 */
	public PageviewHandler getCAPI() {
		return pageviewHandler;
	}
}
