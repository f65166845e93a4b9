/*
 * Callback for the outcome of a server query for nearby regions.
 */
package com.garrotor.advert.geofence;

import java.util.List;

public interface QueryTaskListener {
	void onQueryFinished(List<Object> regions);

	void onQueryFailed(Exception exception);
}
