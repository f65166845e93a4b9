/*
 * Callback that receives regions read from the local store.
 */
package com.garrotor.advert.geofence;

import java.util.List;

public interface RegionsLoadedListener {
	void onRegionsLoaded(List<GeofenceRegion> regions);
}
