/*
 * Reads the monitored regions from GeofenceDatabase on a background thread and hands them to the
 * listener on the main thread.
 */
package com.garrotor.advert.geofence;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

/**
 * Loads the stored regions that were monitored, for the service to add again.
 */
public class LoadRegionsTask extends AsyncTask<Void, Void, List<GeofenceRegion>> {
	private final Context context;
	private final RegionsLoadedListener listener;

	public LoadRegionsTask(Context context, RegionsLoadedListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Subclasses override this to choose which regions are read; it runs on the background thread.
	 */
	protected List<GeofenceRegion> load(GeofenceDatabase database) {
		return database.loadRegions(true);
	}

	@Override
	protected List<GeofenceRegion> doInBackground(Void... params) {
		return load(GeofenceDatabase.get(context));
	}

	@Override
	protected void onPostExecute(List<GeofenceRegion> regions) {
		listener.onRegionsLoaded(regions);
	}
}
