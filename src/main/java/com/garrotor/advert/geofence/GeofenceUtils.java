package com.garrotor.advert.geofence;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import com.garrotor.advert.internal.PreferenceWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class GeofenceUtils {
	private static final String PREFS_NAME = "verveapi_geofence";
	private static final String SERVER_URL_KEY = "adsServerUrl";

	/**
	 * The address of the ads server that regions are queried from and events dispatched to.
	 */
	public static void setServerUrl(Context context, String url) {
		PreferenceWriter.putString(context, PREFS_NAME, SERVER_URL_KEY, url);
	}

	static String getServerUrl(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(SERVER_URL_KEY, null);
	}

	/**
	 * Stores one event a region id, or one event with no id (with the location's coordinates when
	 * a location is given), and broadcasts each locally.
	 */
	public static void storeEvents(Context context, GeofenceEvent.EventType type, GeofenceEvent.MonitoredType monitoredType,
			String[] ids, Location location) {
		Date now = new Date();
		if (ids == null || ids.length == 0) {
			storeEvent(context, location == null ? new GeofenceEvent(type, now, monitoredType, null)
					: new GeofenceEvent(type, now, location.getLatitude(), location.getLongitude()));
		} else {
			for (String id : ids) {
				storeEvent(context, new GeofenceEvent(type, now, monitoredType, id));
			}
		}
	}

	static void storeEvent(Context context, GeofenceEvent event) {
		GeofenceDatabase.get(context).insertEvent(event);
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(event.getType().getBroadcastAction(context)));
	}

	public static void sendServiceEvent(Context context, String action) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
	}

	/**
	 * Starts the service when active geofencing is enabled, and stops it when it is not and the
	 * service runs.
	 */
	public static void startOrStopGeofenceBackgroundService(Context context) {
		boolean enabled = GeofenceSettings.isActiveGeofencingEnabled(context);
		if (enabled || GeofenceBackgroundService.isRunning()) {
			context.startService(new Intent(context, GeofenceBackgroundService.class)
					.setAction(enabled ? GeofenceBackgroundService.ACTION_START : GeofenceBackgroundService.ACTION_STOP));
		}
	}

	/**
	 * True when Google Play services is installed and enabled on the device.
	 */
	public static boolean isGooglePlayServicesAvailable(Context context) {
		try {
			return context.getPackageManager().getApplicationInfo("com.google.android.gms", 0).enabled;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void addGeofences(Context context, List<GeofenceRegion> geofences, GeofenceRequestListener listener) {
		GeofenceRequester.request(context, GeofenceRequester.RequestType.ADD_LIST, geofences, listener);
	}

	public static void removeGeofences(Context context, List<GeofenceRegion> geofences, GeofenceRequestListener listener) {
		GeofenceRequester.request(context, GeofenceRequester.RequestType.REMOVE_LIST, geofences, listener);
	}

	public static void removeAllGeofences(Context context, GeofenceRequestListener listener) {
		GeofenceRequester.request(context, GeofenceRequester.RequestType.REMOVE_ALL,
				Collections.<GeofenceRegion>emptyList(), listener);
	}

	/**
	 * The geofences to register for the regions: a copy, so later changes to the list don't reach
	 * a pending request.
	 */
	public static List<GeofenceRegion> toGeofences(List<GeofenceRegion> regions) {
		return new ArrayList<GeofenceRegion>(regions);
	}

	public static String[] getRegionIds(List<GeofenceRegion> regions) {
		String[] ids = new String[regions.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = regions.get(i).getId();
		}
		return ids;
	}
}
