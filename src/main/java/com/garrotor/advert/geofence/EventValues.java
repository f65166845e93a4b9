package com.garrotor.advert.geofence;

import android.content.ContentValues;

/**
 * One stored event row, with the region's name and segment id joined in.
 */
class EventValues {
	private final ContentValues values;

	EventValues(ContentValues values) {
		this.values = values;
	}

	public String getString(String key, String def) {
		String value = values.getAsString(key);
		return value == null ? def : value;
	}

	public Integer getInteger(String key, Integer def) {
		Integer value = values.getAsInteger(key);
		return value == null ? def : value;
	}

	public double getDouble(String key, double def) {
		Double value = values.getAsDouble(key);
		return value == null ? def : value;
	}
}
