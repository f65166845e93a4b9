/*
 * Keeps the registered geofences and the ids the device is inside in two static collections, both
 * guarded by the geofences map's lock. request changes them by type, then posts the result to the
 * listener on the main looper, so the callback runs later and not inside the caller.
 * onLocationChanged compares each fix with every geofence and stores ENTER or EXIT events only
 * when a region's state changes.
 */
package com.garrotor.advert.geofence;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.garrotor.advert.internal.ContextChecks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The geofences registered on the device. Requests need ACCESS_FINE_LOCATION and are answered on
 * the main thread. Each location fix that LocationProvider receives is checked against the
 * geofences: coming inside one stores an ENTER event, leaving it an EXIT event.
 */
public class GeofenceRequester {

	public enum RequestType {
		ADD_LIST, REMOVE_LIST, REMOVE_ALL
	}

	private static final Map<String, GeofenceRegion> geofences = new LinkedHashMap<String, GeofenceRegion>();
	/**
	 * Ids the latest fixes placed the device inside; it keeps one ENTER from repeating on every
	 * fix.
	 */
	private static final Set<String> inside = new HashSet<String>();

	static void request(Context context, final RequestType type, List<GeofenceRegion> regions,
			final GeofenceRequestListener listener) {
		final Exception error = ContextChecks.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")
				? null : new SecurityException("ACCESS_FINE_LOCATION not granted");
		if (error == null) {
			synchronized (geofences) {
				// REMOVE_ALL clears both collections; removeAllGeofences passes an empty list with
				// it, so the loop below does nothing.
				if (type == RequestType.REMOVE_ALL) {
					geofences.clear();
					inside.clear();
				}
				for (GeofenceRegion region : regions) {
					if (type == RequestType.ADD_LIST) {
						geofences.put(region.getId(), region);
					} else {
						// Removing a region also forgets that the device was inside, so no EXIT is
						// stored for it later.
						geofences.remove(region.getId());
						inside.remove(region.getId());
					}
				}
			}
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (error == null) {
					listener.onRequestSucceeded(type);
				} else {
					listener.onRequestFailed(type, error);
				}
			}
		});
	}

	static void onLocationChanged(Context context, Location location) {
		List<String> entered = new ArrayList<String>();
		List<String> exited = new ArrayList<String>();
		synchronized (geofences) {
			for (GeofenceRegion region : geofences.values()) {
				// On the edge counts as inside: a centre 100.0 m away with radius 100 gives an
				// ENTER.
				boolean isInside = region.distanceTo(location) <= region.getRadius();
				if (isInside && inside.add(region.getId())) {
					entered.add(region.getId());
				} else if (!isInside && inside.remove(region.getId())) {
					exited.add(region.getId());
				}
			}
		}
		// Events are stored after the lock is released, so database writes and broadcasts don't
		// hold up request.
		if (!entered.isEmpty()) {
			GeofenceUtils.storeEvents(context, GeofenceEvent.EventType.ENTER, GeofenceEvent.MonitoredType.REGION,
					entered.toArray(new String[0]), null);
		}
		if (!exited.isEmpty()) {
			GeofenceUtils.storeEvents(context, GeofenceEvent.EventType.EXIT, GeofenceEvent.MonitoredType.REGION,
					exited.toArray(new String[0]), null);
		}
	}
}
