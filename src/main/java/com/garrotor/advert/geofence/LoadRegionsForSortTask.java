/*
 * Variant of LoadRegionsTask whose load returns every stored region, not only the monitored ones.
 */
package com.garrotor.advert.geofence;

import android.content.Context;

import java.util.List;

/**
 * Loads every stored region, for the sort task.
 */
public class LoadRegionsForSortTask extends LoadRegionsTask {

	public LoadRegionsForSortTask(Context context, RegionsLoadedListener listener) {
		super(context, listener);
	}

	@Override
	protected List<GeofenceRegion> load(GeofenceDatabase database) {
		return database.loadRegions(false);
	}
}
