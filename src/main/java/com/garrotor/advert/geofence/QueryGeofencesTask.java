/*
 * Requests the regions near a location from the ads server, parses the JSON array it returns into
 * GeofenceRegion objects and replaces the stored regions with them, all on a background thread.
 * doInBackground returns either the list or the exception that stopped it, and onPostExecute tells
 * the two apart to call the matching listener method on the main thread.
 */
package com.garrotor.advert.geofence;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the ads server for the regions near a location and stores them in place of the earlier
 * ones.
 */
public class QueryGeofencesTask extends AsyncTask<Void, Void, Object> {
	private final Context context;
	private final Location location;
	private final QueryTaskListener listener;

	public QueryGeofencesTask(Context context, Location location, QueryTaskListener listener) {
		this.context = context;
		this.location = location;
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(Void... params) {
		try {
			// Locale.US keeps a dot as the decimal mark, and %f writes six decimals, so a latitude
			// of 51.5 is sent as 51.500000.
			String url = String.format(Locale.US, "%sgeofences?lat=%f&lng=%f", GeofenceUtils.getServerUrl(context),
					location.getLatitude(), location.getLongitude());
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				// Any status but 200 becomes an exception, so the stored regions are not replaced.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("Ads server answered " + connection.getResponseCode());
				}
				JSONArray array = new JSONArray(DispatchEventsTask.read(connection));
				List<GeofenceRegion> regions = new ArrayList<GeofenceRegion>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject region = array.getJSONObject(i);
					// id, latitude, longitude and radius are required and throw when missing,
					// which fails the whole query; name falls back to null and segment_id to 0.
					regions.add(new GeofenceRegion(region.getString("id"), region.optString("name", null),
							region.optInt("segment_id"), region.getDouble("latitude"), region.getDouble("longitude"),
							(float) region.getDouble("radius")));
				}
				GeofenceDatabase.get(context).replaceRegions(regions);
				return regions;
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			return e;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onPostExecute(Object result) {
		if (result instanceof Exception) {
			listener.onQueryFailed((Exception) result);
		} else {
			listener.onQueryFinished(new ArrayList<Object>((List<GeofenceRegion>) result));
		}
	}
}
