/*
 * Sorts a copy of the regions by distance from one location on a background thread and hands at
 * most max of the nearest to the listener on the main thread.
 */
package com.garrotor.advert.geofence;

import android.location.Location;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Picks the regions nearest to the location, nearest first, at most max of them.
 */
public class GeofenceRegionsSortTask extends AsyncTask<Void, Void, List<GeofenceRegion>> {

	public interface Listener {
		void onFinished(List<GeofenceRegion> regions);
	}

	private final List<GeofenceRegion> regions;
	private final Location location;
	private final short max;
	private final Listener listener;

	public GeofenceRegionsSortTask(List<GeofenceRegion> regions, Location location, short max, Listener listener) {
		// The list is copied so sorting never reorders the caller's list.
		this.regions = new ArrayList<GeofenceRegion>(regions);
		this.location = location;
		this.max = max;
		this.listener = listener;
	}

	@Override
	protected List<GeofenceRegion> doInBackground(Void... params) {
		Collections.sort(regions, new Comparator<GeofenceRegion>() {
			@Override
			public int compare(GeofenceRegion a, GeofenceRegion b) {
				return Float.compare(a.distanceTo(location), b.distanceTo(location));
			}
		});
		// For example 30 regions with max 20 give the 20 nearest, while 5 regions give all 5; the
		// sublist is copied so the result isn't tied to the sorted list.
		return new ArrayList<GeofenceRegion>(regions.subList(0, Math.min(max, regions.size())));
	}

	@Override
	protected void onPostExecute(List<GeofenceRegion> nearest) {
		listener.onFinished(nearest);
	}
}
