package com.garrotor.advert.geofence;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Stores the ids of the monitored regions, so a later start adds them again.
 */
public class SaveMonitoredRegionIdsTask extends AsyncTask<Void, Void, Void> {
	private final Context context;
	private final String[] ids;

	public SaveMonitoredRegionIdsTask(Context context, String[] ids) {
		this.context = context;
		this.ids = ids;
	}

	@Override
	protected Void doInBackground(Void... params) {
		GeofenceDatabase.get(context).saveMonitoredIds(ids);
		return null;
	}
}
