/*
 * Keeps geofencing preferences in one private SharedPreferences file: an enabled flag, a LAT flag
 * taken from the advertising info's limit-ad-tracking setting, diagnostic mode, task periods and a
 * first-launch marker. setActiveGeofencingEnabled runs AdInfoUpdateTask, which refreshes LAT at
 * most every 10 seconds and writes the enabled flag. On first launch or when the effective state
 * changes, it records an ENABLE or DISABLE event, may tell Gimbal to stop, and starts or stops the
 * background service.
 */
package com.garrotor.advert.geofence;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.gimbal.android.PlaceManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.garrotor.advert.gimbal.GimbalSettings;
import com.garrotor.advert.internal.AdvertisingInfoProvider;
import com.garrotor.advert.internal.ContextChecks;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.PreferenceWriter;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class GeofenceSettings {
	
	private static final String PREFS_NAME = "verveapi_geofence";
	
	/**
	 * Used by the background service's scheduling until a positive period is stored.
	 */
	private static final long DEFAULT_QUERY_PERIOD_MS = 12 * 60 * 60 * 1000l; // 12 hours
	private static final long DEFAULT_SORT_PERIOD_MS = 4 * 60 * 60 * 1000l; // 4 hours
	private static final long DEFAULT_DISPATCH_PERIOD_MS = 15 * 60 * 1000l; // 15 minutes
	/**
	 * Lookups within 10 seconds of the last one are skipped and the stored LAT value is kept.
	 */
	private static final long AD_INFO_MIN_INTERVAL_MS = 10000;
	
	// Defines if geofencing support should be turned on or not
	private static final String ACTIVE_GEOFENCING_ENABLED_KEY = "activeGeofencingEnabled";
	private static final String ACTIVE_GEOFENCING_LAT_KEY = "activeGeofencingLAT";
	private static boolean DEFAULT_ACTIVE_GEOFENCING_ENABLED = true;

	public static void onActiveGeofencingEnabledStateChanged(final Context context) {
		boolean isActiveGeofencingEnabled = isActiveGeofencingEnabled(context);
		
		Logger.debug("GeofenceSettings - active geofencing state: " + (isActiveGeofencingEnabled ? "ENABLED" : "DISABLED"));
		// Send ENABLED/DISABLED event
		GeofenceUtils.storeEvents(context, isActiveGeofencingEnabled ? GeofenceEvent.EventType.ENABLE : GeofenceEvent.EventType.DISABLE, null, null, null);
	
		// Send stop event to Gimbal
		if(GimbalSettings.isGimbalEnabled(context) && !TextUtils.isEmpty(GimbalSettings.getGimbalAPIKey(context))) {
			// GIMBAL_STOP is sent on every state change in either direction while Gimbal is
			// configured and monitoring; PlaceManager may throw before initialization, and that is
			// only logged.
			try {
				if(PlaceManager.getInstance().isMonitoring()) {
					GimbalEventHandler.sendEvent(context, "GIMBAL_STOP");
				}
			} catch(Exception ex){
				// Gimbal may not have been initialized yet
				Logger.warn("Gimbal not initialized yet.");
			}
		}
		// Start or Stop the Geofence service
		GeofenceUtils.startOrStopGeofenceBackgroundService(context);

	}
	
	public static void setActiveGeofencingEnabled(Context context, boolean enable) {
		// Without fine location permission the call does nothing, and the stored flag keeps its
		// old value.
		if (ContextChecks.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
			new AdInfoUpdateTask(context, enable).execute();
		}
	}
	
	/**
	 * Example: enabled true with LAT true gives false.
	 */
	public static boolean isActiveGeofencingEnabled(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		// If LAT is true, disable Active Geofencing regardless of other settings.
		return prefs.getBoolean(ACTIVE_GEOFENCING_ENABLED_KEY, DEFAULT_ACTIVE_GEOFENCING_ENABLED) && !prefs.getBoolean(ACTIVE_GEOFENCING_LAT_KEY, false);
	}
	
	public static void setActiveGeofencingLAT(Context context, boolean isLAT) {
		PreferenceWriter.putBoolean(context, PREFS_NAME, ACTIVE_GEOFENCING_LAT_KEY, isLAT);		
	}
	
	public static boolean getActiveGeofencingLAT(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		return prefs.getBoolean(ACTIVE_GEOFENCING_LAT_KEY, false);
	}
	
	public static void setDiagnosticMode(Context context, boolean isEnabled) {
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		boolean isOld = prefs.getBoolean("geofenceDiagnosticModeEnabled", false);

		// Writes and notifies LocationProvider only when the value actually changes.
		if( isOld != isEnabled) {
			PreferenceWriter.putBoolean(context, PREFS_NAME, "geofenceDiagnosticModeEnabled", isEnabled);
			LocationProvider.onDiagnosticModeChanged();
		}
	}
	
	public static boolean isDiagnosticModeEnabled(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		return prefs.getBoolean("geofenceDiagnosticModeEnabled", false);
	}
	
	public static void setPeriodForQueryTask(Context context, long period) {
		// Zero or negative periods are rejected before anything is stored; the sort and dispatch
		// setters apply the same rule.
		if (period <= 0) {
			throw new IllegalArgumentException("invalid period");
		}
		
		PreferenceWriter.putLong(context, PREFS_NAME, "geofencePeriodForQueryTask", period);
	}
	
	public static long getPeriodForQueryTask(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		return prefs.getLong("geofencePeriodForQueryTask", DEFAULT_QUERY_PERIOD_MS);
	}
	
	public static void setPeriodForSortTask(Context context, long period) {
		if (period <= 0) {
			throw new IllegalArgumentException("invalid period");
		}
		
		PreferenceWriter.putLong(context, PREFS_NAME, "geofencePeriodForSortTask", period);
	}
	
	public static long getPeriodForSortTask(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		return prefs.getLong("geofencePeriodForSortTask", DEFAULT_SORT_PERIOD_MS);
	}
	
	public static void setPeriodForDispatchEventsTask(Context context, long period) {
		if (period <= 0) {
			throw new IllegalArgumentException("invalid period");
		}
		
		PreferenceWriter.putLong(context, PREFS_NAME, "geofencePeriodForDispatchEventsTask", period);
	}
	
	public static long getPeriodForDispatchEventsTask(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		return prefs.getLong("geofencePeriodForDispatchEventsTask", DEFAULT_DISPATCH_PERIOD_MS);
	}
	
	static void setFirstLaunch(Context context, boolean isFirstLaunch) {
		PreferenceWriter.putBoolean(context, PREFS_NAME, "activeGeofencingFirstLaunch", isFirstLaunch);
	}
	
	static boolean isFirstLaunch(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		// Stays true until the background service clears it on its first start; while true, every
		// AdInfoUpdateTask run calls the state-change handler.
		return prefs.getBoolean("activeGeofencingFirstLaunch", true);	
	}
	
	private static final class AdInfoUpdateTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Weak so the pending task does not keep the context alive; if it has been collected, the
		 * run does nothing.
		 */
		private WeakReference<Context> contextRef;
		private boolean enable;
		
		public AdInfoUpdateTask(Context context, boolean enable) {
			contextRef = new WeakReference<Context>(context);
			
			this.enable = enable;
		}
		
		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Void... params) {
			Context context = contextRef.get();
			
			if (context != null) {
				SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				Calendar calendar = Calendar.getInstance();
				
				// Captured before any write so a change from either the LAT or the enabled flag is
				// detected.
				final boolean wasActiveGeofencingEnabled = isActiveGeofencingEnabled(context);
				
				// With no stored stamp this is the whole current time, so the first run always
				// performs a lookup.
				long minInterval = calendar.getTimeInMillis() - prefs.getLong("lastAdInfoTimeStamp", 0);
				
				if (minInterval >= AD_INFO_MIN_INTERVAL_MS) {
					// The stamp is written before the lookup, so the throttle holds even when the
					// lookup returns nothing.
					PreferenceWriter.putLong(context, PREFS_NAME, "lastAdInfoTimeStamp", calendar.getTimeInMillis());
					
					AdvertisingIdClient.Info adInfo =  new AdvertisingInfoProvider().getInfo(context);
					
					boolean oldLat = prefs.getBoolean(ACTIVE_GEOFENCING_LAT_KEY, false);
					// A null result counts as LAT off.
					boolean newLat = (adInfo != null && adInfo.isLimitAdTrackingEnabled());
					
					if (oldLat != newLat) {
						setActiveGeofencingLAT(context, newLat);
					}
				}

				if (prefs.getBoolean(ACTIVE_GEOFENCING_ENABLED_KEY, DEFAULT_ACTIVE_GEOFENCING_ENABLED) != enable) {
					PreferenceWriter.putBoolean(context, PREFS_NAME, ACTIVE_GEOFENCING_ENABLED_KEY, enable);
				}
				
				// We should trigger onActiveGeofencingEnabledStateChanged not only when activeGeofencingEnabled flag changes 
				// but also when activeGeofencingLAT changes. Let's compare values before and after.
				if (isFirstLaunch(context) || wasActiveGeofencingEnabled != isActiveGeofencingEnabled(context)) {
					// Example: enable stays true while LAT goes from false to true, so the
					// effective state drops from true to false and the handler runs, on this
					// background thread.
					onActiveGeofencingEnabledStateChanged(context);
				}
			}
			
			return null;
		}
	}
}
