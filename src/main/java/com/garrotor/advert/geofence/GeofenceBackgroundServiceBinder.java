package com.garrotor.advert.geofence;

import android.os.Binder;

/**
 * The service's debug binder: runs the query or the dispatch now, and gives the monitored ids.
 */
public class GeofenceBackgroundServiceBinder extends Binder {
	private final GeofenceBackgroundService service;

	public GeofenceBackgroundServiceBinder(GeofenceBackgroundService service) {
		this.service = service;
	}

	public void triggerQueryTask() {
		service.triggerQueryTask();
	}

	public void dispatchEvents() {
		service.dispatchEvents();
	}

	public String[] getMonitoredRegionIds() {
		return service.getMonitoredRegionIds();
	}
}
