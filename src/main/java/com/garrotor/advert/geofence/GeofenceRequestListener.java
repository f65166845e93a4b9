/*
 * Callback for the outcome of a geofence add or remove request.
 */
package com.garrotor.advert.geofence;

public interface GeofenceRequestListener {
	void onRequestSucceeded(GeofenceRequester.RequestType requestType);

	void onRequestFailed(GeofenceRequester.RequestType requestType, Exception e);
}
