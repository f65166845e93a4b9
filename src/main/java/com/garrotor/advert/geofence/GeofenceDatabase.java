/*
 * Keeps the geofencing data in one SQLite file with three tables: regions as last given by the ads
 * server, the ids of the monitored regions, and events waiting for dispatch. get builds one
 * process-wide instance on the application context, and the background tasks share it.
 * replaceRegions and saveMonitoredIds each swap a whole table in one transaction,
 * loadRegions(true) filters regions by the monitored table, and loadEvents with deleteEventsUpTo
 * form the send-then-delete cycle of the dispatch task.
 */
package com.garrotor.advert.geofence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's store: the ads server's regions, the ids of the monitored ones, and the events waiting
 * for dispatch.
 */
class GeofenceDatabase extends SQLiteOpenHelper {
	private static final String NAME = "verveapi_geofence.db";
	private static final int VERSION = 1;

	/**
	 * Shared by every caller; get is synchronized so two threads can't build two helpers over the
	 * same file.
	 */
	private static GeofenceDatabase instance;

	static synchronized GeofenceDatabase get(Context context) {
		if (instance == null) {
			// The application context is kept so the singleton holds no activity or service.
			instance = new GeofenceDatabase(context.getApplicationContext());
		}
		return instance;
	}

	private GeofenceDatabase(Context context) {
		super(context, NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT makes event ids grow and never reuses them after deletes, which
		// deleteEventsUpTo relies on.
		db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, eventtime TEXT,"
				+ " monitored TEXT, monitored_id TEXT, latitude REAL, longitude REAL,"
				+ " external_source TEXT, external_id TEXT, external_name TEXT)");
		db.execSQL("CREATE TABLE regions (id TEXT PRIMARY KEY, name TEXT, segment_id INTEGER,"
				+ " latitude REAL, longitude REAL, radius REAL)");
		db.execSQL("CREATE TABLE monitored (id TEXT PRIMARY KEY)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	void insertEvent(GeofenceEvent event) {
		getWritableDatabase().insert("events", null, event.toContentValues());
	}

	/**
	 * The stored events, oldest first, each with its row id under "id".
	 */
	List<ContentValues> loadEvents() {
		List<ContentValues> events = new ArrayList<ContentValues>();
		// The LEFT JOIN keeps events whose monitored_id matches no region; their monitored_name
		// and monitored_segment_id come back null.
		Cursor cursor = getReadableDatabase().rawQuery("SELECT events.*, regions.name AS monitored_name,"
				+ " regions.segment_id AS monitored_segment_id FROM events"
				+ " LEFT JOIN regions ON events.monitored_id = regions.id ORDER BY events.id", null);
		try {
			while (cursor.moveToNext()) {
				ContentValues values = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, values);
				events.add(values);
			}
		} finally {
			cursor.close();
		}
		return events;
	}

	void deleteEventsUpTo(long lastId) {
		// Removes every event with an id at or below lastId, such as ids 1 to 7 for lastId 7.
		getWritableDatabase().delete("events", "id <= ?", new String[] {String.valueOf(lastId)});
	}

	/**
	 * Replaces the stored regions with the ones the ads server gave.
	 */
	void replaceRegions(List<GeofenceRegion> regions) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// Delete and inserts run in one transaction: if an insert throws, endTransaction
			// without setTransactionSuccessful rolls back and the old rows remain.
			db.delete("regions", null, null);
			for (GeofenceRegion region : regions) {
				ContentValues values = new ContentValues();
				values.put("id", region.getId());
				values.put("name", region.getName());
				values.put("segment_id", region.getSegmentId());
				values.put("latitude", region.getLatitude());
				values.put("longitude", region.getLongitude());
				values.put("radius", region.getRadius());
				db.insert("regions", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	void saveMonitoredIds(String[] ids) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// An empty array leaves the monitored table empty, so loadRegions(true) then returns
			// nothing.
			db.delete("monitored", null, null);
			for (String id : ids) {
				ContentValues values = new ContentValues();
				values.put("id", id);
				db.insert("monitored", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * All stored regions, or only the monitored ones.
	 */
	List<GeofenceRegion> loadRegions(boolean monitoredOnly) {
		List<GeofenceRegion> regions = new ArrayList<GeofenceRegion>();
		Cursor cursor = getReadableDatabase().rawQuery("SELECT id, name, segment_id, latitude, longitude, radius FROM regions"
				+ (monitoredOnly ? " WHERE id IN (SELECT id FROM monitored)" : ""), null);
		try {
			while (cursor.moveToNext()) {
				regions.add(new GeofenceRegion(cursor.getString(0), cursor.getString(1), cursor.getInt(2),
						cursor.getDouble(3), cursor.getDouble(4), cursor.getFloat(5)));
			}
		} finally {
			cursor.close();
		}
		return regions;
	}
}
