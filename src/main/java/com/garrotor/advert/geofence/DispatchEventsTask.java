/*
 * Loads every stored event from GeofenceDatabase, turns each row into JSON through
 * GeofenceEvent.toJson and posts them all in one request to the ads server's "events" path. Only a
 * 2xx answer deletes the sent rows, by id up to the last one loaded; any other answer or exception
 * leaves them stored for a later run. read is shared with QueryGeofencesTask to take a response
 * body as UTF-8 text.
 */
package com.garrotor.advert.geofence;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.garrotor.advert.internal.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts the stored events to the ads server as {"events": [...]} and deletes those the server
 * took (2xx).
 */
public class DispatchEventsTask extends AsyncTask<Void, Void, Void> {
	private final Context context;

	public DispatchEventsTask(Context context) {
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... params) {
		GeofenceDatabase database = GeofenceDatabase.get(context);
		List<ContentValues> rows = database.loadEvents();
		// An empty store sends nothing, so no request is made.
		if (rows.isEmpty()) {
			return null;
		}
		JSONArray events = new JSONArray();
		for (ContentValues row : rows) {
			events.put(GeofenceEvent.toJson(new EventValues(row)));
		}
		try {
			// The stored server address is joined to "events" as it stands, with no separator
			// added.
			HttpURLConnection connection = (HttpURLConnection) new URL(GeofenceUtils.getServerUrl(context) + "events").openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(new JSONObject().put("events", events).toString().getBytes(StandardCharsets.UTF_8));
			}
			int code = connection.getResponseCode();
			connection.disconnect();
			// Integer division accepts 200 to 299: 204 / 100 gives 2, while 302 gives 3 and is
			// only logged.
			if (code / 100 == 2) {
				// Rows come oldest first by id, so deleting up to the last row's id removes the
				// batch that was sent, while events stored after loadEvents ran get higher ids and
				// stay.
				database.deleteEventsUpTo(rows.get(rows.size() - 1).getAsLong(GeofenceEvent.KEY_ID));
			} else {
				Logger.warn("DispatchEventsTask - ads server answered " + code);
			}
		} catch (Exception e) {
			Logger.warn("DispatchEventsTask - events not sent: " + e);
		}
		return null;
	}

	/**
	 * Copies the body in 2 KB chunks until read returns -1 and decodes the bytes as UTF-8 only at
	 * the end, so a multi-byte character split across two chunks stays whole.
	 */
	static String read(HttpURLConnection connection) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			byte[] buffer = new byte[2048];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
		}
		return out.toString("UTF-8");
	}
}
