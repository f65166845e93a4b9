package com.garrotor.advert.geofence;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Date;

/**
 * Stores Gimbal's events in the geofencing event store, with "gimbal" as their source, so they are
 * dispatched like the region events.
 */
public class GimbalEventHandler {
	private static final String SOURCE = "gimbal";

	public static void reportStartEvent(Context context) {
		report(context, GeofenceEvent.EventType.START, SOURCE, "Gimbal");
	}

	public static void reportEndEvent(Context context) {
		report(context, GeofenceEvent.EventType.END, SOURCE, "Gimbal");
	}

	public static void reportDeviceNotSupported(Context context) {
		report(context, GeofenceEvent.EventType.NOT_SUPPORTED, "device", "Device not supported");
	}

	public static void reportBluetoothTurnedOff(Context context) {
		report(context, GeofenceEvent.EventType.NOT_SUPPORTED, "bluetooth", "Bluetooth off");
	}

	public static void reportEnterEvent(Context context, String placeId, String placeName) {
		report(context, GeofenceEvent.EventType.ENTER, placeId, placeName);
	}

	public static void reportExitEvent(Context context, String placeId, String placeName) {
		report(context, GeofenceEvent.EventType.EXIT, placeId, placeName);
	}

	/**
	 * Sends the local broadcast that GimbalWrapper listens for, such as GIMBAL_START.
	 */
	public static void sendEvent(Context context, String action) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
	}

	private static void report(Context context, GeofenceEvent.EventType type, String id, String name) {
		GeofenceUtils.storeEvent(context, new GeofenceEvent(type, new Date(), SOURCE, id, name));
	}
}
