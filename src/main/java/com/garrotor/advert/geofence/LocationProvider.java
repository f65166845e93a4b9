package com.garrotor.advert.geofence;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.garrotor.advert.internal.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Follows the platform's location updates. Each fix is checked against the geofences, and in
 * diagnostic mode also stored as a DIAGLOC event; diagnostic mode asks for fixes more often.
 */
public class LocationProvider implements LocationListener {
	private static final long UPDATE_INTERVAL_MS = 15 * 60 * 1000l;
	private static final long DIAGNOSTIC_UPDATE_INTERVAL_MS = 60 * 1000l;

	private static final Set<LocationProvider> started = Collections.synchronizedSet(new HashSet<LocationProvider>());

	private final Context context;
	private final LocationManager locationManager;
	private volatile Location lastLocation;

	public LocationProvider(Context context) {
		this.context = context;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void start() {
		started.add(this);
		requestUpdates();
	}

	public void stop() {
		started.remove(this);
		locationManager.removeUpdates(this);
	}

	/**
	 * The last fix received, else the newest one the platform knows; null when there is none.
	 */
	public Location getLastLocation() {
		Location best = lastLocation;
		if (best == null) {
			try {
				for (String provider : locationManager.getProviders(true)) {
					Location known = locationManager.getLastKnownLocation(provider);
					if (known != null && (best == null || known.getTime() > best.getTime())) {
						best = known;
					}
				}
			} catch (SecurityException e) {
				Logger.warn("LocationProvider - no location permission");
			}
		}
		return best;
	}

	/**
	 * Applies a change of diagnostic mode to the started providers at once.
	 */
	public static void onDiagnosticModeChanged() {
		List<LocationProvider> providers;
		synchronized (started) {
			providers = new ArrayList<LocationProvider>(started);
		}
		for (LocationProvider provider : providers) {
			provider.requestUpdates();
		}
	}

	private void requestUpdates() {
		long interval = GeofenceSettings.isDiagnosticModeEnabled(context) ? DIAGNOSTIC_UPDATE_INTERVAL_MS : UPDATE_INTERVAL_MS;
		try {
			locationManager.removeUpdates(this);
			for (String provider : locationManager.getProviders(true)) {
				// The passive provider hands on the other providers' fixes, which would come twice.
				if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
					locationManager.requestLocationUpdates(provider, interval, 0, this, Looper.getMainLooper());
				}
			}
		} catch (SecurityException e) {
			Logger.warn("LocationProvider - no location permission");
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		lastLocation = location;
		if (GeofenceSettings.isDiagnosticModeEnabled(context)) {
			GeofenceUtils.storeEvents(context, GeofenceEvent.EventType.DIAGLOC, null, null, location);
		}
		GeofenceRequester.onLocationChanged(context, location);
	}
}
