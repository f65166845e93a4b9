package com.garrotor.advert.geofence;

import android.location.Location;

/**
 * A region of the ads server: a circle around a centre. Two regions are equal when they have the
 * same id.
 */
public class GeofenceRegion {
	private final String id;
	private final String name;
	private final int segmentId;
	private final double latitude;
	private final double longitude;
	private final float radius;

	public GeofenceRegion(String id, String name, int segmentId, double latitude, double longitude, float radius) {
		this.id = id;
		this.name = name;
		this.segmentId = segmentId;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getSegmentId() {
		return segmentId;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	/**
	 * Metres from the location to the region's centre.
	 */
	float distanceTo(Location location) {
		float[] results = new float[1];
		Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), results);
		return results[0];
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GeofenceRegion && id.equals(((GeofenceRegion) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
