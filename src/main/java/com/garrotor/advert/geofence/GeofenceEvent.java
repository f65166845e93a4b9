/*
 * Holds a single geofence event about a monitored region or beacon, an external source, or a
 * diagnostic location, and converts it to ContentValues for storage. toJson reads stored
 * EventValues back into a JSON object. Both directions use the KEY_ constants and write a group of
 * fields only when all its parts are present. The type is stored lowercase, so DIAGLOC checks
 * compare against that form.
 */
package com.garrotor.advert.geofence;

import android.content.ContentValues;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

class GeofenceEvent {
	public enum EventType {
		ENABLE,
		DISABLE,
		START,
        END,
        ENTER,
        EXIT,
        DIAGLOC,
        NOT_SUPPORTED;
		
		/**
		 * Lowercase names such as enter or diagloc are what toContentValues stores under KEY_TYPE
		 * and what toJson compares against.
		 */
		@Override
		public String toString() {
			return super.toString().toLowerCase();
		}
		
		public String getBroadcastAction(Context context) {
			// Uses the uppercase enum name, unlike toString: ENTER gives GEOFENCE_EVENT_ENTER.
			return String.format("GEOFENCE_EVENT_%s", super.toString());
		}
	}
	
	public enum MonitoredType {
		REGION, BEACON;
		
		@Override
		public String toString() {
			return super.toString().toLowerCase();
		}
	}

	public static final String KEY_ID = "id";
	public static final String KEY_TYPE = "type";
	public static final String KEY_EVENT_TIME = "eventtime";
	public static final String KEY_MONITORED = "monitored";
	public static final String KEY_MONITORED_ID = "monitored_id";
	
	public static final String KEY_LATITUDE = "latitude";
	public static final String KEY_LONGITUDE = "longitude";
	
	public static final String KEY_EXTERNAL_SOURCE = "external_source";
	public static final String KEY_EXTERNAL_ID = "external_id";
	public static final String KEY_EXTERNAL_NAME = "external_name";
	
	public static final String KEY_MONITORED_NAME = "monitored_name";
	public static final String KEY_MONITORED_SEGMENT_ID = "monitored_segment_id";
	
	/**
	 * The trailing Z is a literal, correct only because formatDate sets the UTC time zone before
	 * formatting.
	 */
	private static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	
	private static final SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT_PATTERN);
	
	private EventType type;
	private Date eventTime;
	
	private MonitoredType monitoredType;
	private String monitoredId;
	
	private double latitude;
	private double longitude;
	
	private String externalSource;
	private String externalId;
	private String externalName;
	
	public GeofenceEvent(EventType type, Date eventTime, MonitoredType monitoredType, String monitoredId) {
		this.type = type;
		this.eventTime = eventTime;
		this.monitoredType = monitoredType;
		this.monitoredId = monitoredId;
		this.externalSource = null;
		this.externalId = null;
		this.externalName = null;
        // -999 marks absent coordinates; they are written out only for DIAGLOC events.
        this.latitude = -999;
        this.longitude = -999;
	}
	
	public GeofenceEvent(EventType type, Date eventTime, String externalSource, String externalId, String externalName) {
		this.type = type;
		this.eventTime = eventTime;
		this.monitoredType = null;
		this.monitoredId = null;
		this.externalSource = externalSource;
		this.externalId = externalId;
		this.externalName = externalName;
        this.latitude = -999;
        this.longitude = -999;
	}
	
    public GeofenceEvent(EventType type, Date eventTime, double latitude, double longitude) {
        this.type = type;
        this.eventTime = eventTime;
        this.monitoredType = null;
        this.monitoredId = null;
        this.externalSource = null;
        this.externalId = null;
        this.externalName = null;
        this.latitude = latitude;
        this.longitude = longitude;
    }
	
	public EventType getType() {
		return type;
	}
	
	public Date getEventTime() {
		return eventTime;
	}
	
	public MonitoredType getMonitoredType() {
		return monitoredType;
	}
	
	public String getMonitoredId() {
		return monitoredId;
	}
	
	public double getLatitude() {
	    return latitude;
	}
	
    public double getLongitude() {
        return longitude;
    }
    
	public String getExternalSource() {
		return externalSource;
	}
	
	public String getExternalId() {
		return externalId;
	}
	
	public String getExternalName() {
		return externalName;
	}
	
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		
		values.put(GeofenceEvent.KEY_TYPE, type.toString());
		values.put(GeofenceEvent.KEY_EVENT_TIME, formatDate(eventTime));
		
		// Monitored fields are written only as a pair, and external fields only as a complete
		// triple; a partial set is left out.
		if (monitoredType != null && monitoredId != null) {
			values.put(GeofenceEvent.KEY_MONITORED, monitoredType.toString());
			values.put(GeofenceEvent.KEY_MONITORED_ID, monitoredId);
		}
		
		if (externalSource != null && externalId != null && externalName != null) {
			values.put(GeofenceEvent.KEY_EXTERNAL_SOURCE, externalSource);
			values.put(GeofenceEvent.KEY_EXTERNAL_ID, externalId);
			values.put(GeofenceEvent.KEY_EXTERNAL_NAME, externalName);
		}
		
		// Coordinates depend on the type alone, so a DIAGLOC event built with another constructor
		// would carry -999.
		if(type == EventType.DIAGLOC) {
	          values.put(GeofenceEvent.KEY_LATITUDE, latitude);
	          values.put(GeofenceEvent.KEY_LONGITUDE, longitude);
		}
		
		return values;
	}
	
	private static String formatDate(Date date) {
		dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormatter.format(date);
	}
	
	/**
	 * If both a monitored pair and an external triple are present, the external id and name
	 * overwrite the monitored ones under the shared keys. A null name or segment_id leaves that
	 * key out, since org.json removes the mapping on a null put. A JSONException returns the
	 * object as filled so far.
	 */
	public static JSONObject toJson(EventValues values) {
		JSONObject json = new JSONObject();
		
		String type = values.getString(KEY_TYPE, null);
		String eventTime = values.getString(KEY_EVENT_TIME, null);
		
		String monitored = values.getString(KEY_MONITORED, null);
		String monitoredId = values.getString(KEY_MONITORED_ID, null);

		String externalSource = values.getString(KEY_EXTERNAL_SOURCE, null);
		String externalId = values.getString(KEY_EXTERNAL_ID, null);
		String externalName = values.getString(KEY_EXTERNAL_NAME, null);
		
		try {
			json.put("type", type);
			json.put("eventtime", eventTime);
			
			if (monitored != null && monitoredId != null) {
				json.put("monitored", monitored);
				json.put("id", monitoredId);
				json.put("name", values.getString(KEY_MONITORED_NAME, null));
				json.put("segment_id", values.getInteger(KEY_MONITORED_SEGMENT_ID, null));
			}

			if (externalSource != null && externalId != null && externalName != null) {
				json.put("source", externalSource);
				json.put("id", externalId);
				json.put("name", externalName);
			}
			
            // Compared with the lowercase form because toContentValues stored type.toString().
            if(EventType.DIAGLOC.toString().equals(type)){
                json.put("latitude", values.getDouble(KEY_LATITUDE, -999.0));
                json.put("longitude", values.getDouble(KEY_LONGITUDE, -999.0));
            }
		} catch (JSONException e) {
		}
		
		return json;
	}
}
