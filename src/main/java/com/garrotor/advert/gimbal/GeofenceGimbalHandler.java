/*
 * Drives Gimbal beacon monitoring from the Bluetooth state and from place visits. start registers
 * a Bluetooth state receiver and a place listener once each, then either reports that Bluetooth is
 * off or starts monitoring. stop, Bluetooth turning off and visit ends all go through
 * stopMonitoringAndRemoveCallback, which holds off while visitCount shows an open visit, so the
 * last exit finishes a pending stop. When Bluetooth comes back on, the receiver calls start again,
 * but only if the stored Gimbal setting is enabled. The public methods are synchronized on the
 * handler, and the callbacks reach shared state through them or through the visitCount and flag
 * fields.
 */
package com.garrotor.advert.gimbal;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.gimbal.android.PlaceEventListener;
import com.gimbal.android.PlaceManager;
import com.gimbal.android.Visit;
import com.garrotor.advert.geofence.GimbalEventHandler;
import com.garrotor.advert.internal.Logger;

import java.util.Date;

public class GeofenceGimbalHandler {

	private static final String TAG = "GeofenceGimbalHandler";

	/**
	 * Used both to register the Bluetooth receiver and as the context passed with every reported
	 * event.
	 */
	private Context context;
	/**
	 * Besides guarding double registration, false after stop() tells onVisitEnd that a stop is
	 * pending.
	 */
	private boolean receiverRegistered = false;
	private boolean listenerRegistered = false;
	/**
	 * Number of visits started but not yet ended; onVisitStart adds one and onVisitEnd subtracts
	 * one.
	 */
	private int visitCount = 0;

	public GeofenceGimbalHandler(Context context) {
		this.context = context;
	}

	public synchronized void start() {

		// Read before registering, so the choice below uses the state at the time start was
		// called.
		boolean isBluetoothOn = GimbalUtils.isBluetoothOn();

		// The flags make repeated start calls, such as the one from the STATE_ON broadcast,
		// register nothing twice.
		if (!receiverRegistered) {
			IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			context.registerReceiver(bluetoothReceiver, intentFilter);

			receiverRegistered = true;
		}

		if (!listenerRegistered) {
			PlaceManager.getInstance().addListener(placeEventListener);
			listenerRegistered = true;
		}

		if (!isBluetoothOn) {
			GimbalEventHandler.reportBluetoothTurnedOff(context);

			Logger.debug(TAG, "Cannot start gimbal, bluetooth is disabled");
		} else {
			// Start Monitoring Gimbal Beacons if is not already started
			if (!PlaceManager.getInstance().isMonitoring()) {
				// The start event is reported only when monitoring actually begins, so a repeated
				// start call reports nothing new.
				GimbalEventHandler.reportStartEvent(context);
				PlaceManager.getInstance().startMonitoring();
				Logger.debug(TAG, "Start monitoring Gimbal Beacons");
			}
		}
	}
	/**
	 * Monitoring can outlive this call while a visit is open; unregistering the receiver sets
	 * receiverRegistered to false, which makes the next visit end complete the stop.
	 */
	public synchronized void stop() {
		stopMonitoringAndRemoveCallback();

		if (receiverRegistered) {
			context.unregisterReceiver(bluetoothReceiver);
			receiverRegistered = false;
		}
	}

	/**
	 * Reached from stop, from the receiver on STATE_OFF and from onVisitEnd.
	 */
	public synchronized void stopMonitoringAndRemoveCallback() {
		// Monitoring is kept while a visit is open (visitCount > 0). onVisitEnd calls this again
		// when Bluetooth is off or stop() was called, so the last exit completes the stop.
		if (visitCount <= 0) {
			boolean isMonitoring = false;
			// isMonitoring can throw before Gimbal is set up; that case counts as not monitoring,
			// and the listener removal below still runs.
			try {
				isMonitoring = PlaceManager.getInstance().isMonitoring();
			}

			catch (Exception e) {				
				Logger.warn("Gimbal not initialized yet.");								
			}

			if (isMonitoring) {
				PlaceManager.getInstance().stopMonitoring();

				GimbalEventHandler.reportEndEvent(context);
				Logger.debug(TAG, "Stop monitoring Gimbal Beacons");
			}

			// Removes the listener at most once; a second call after removal returns here.
			if (!listenerRegistered) {
				return;
			}

			PlaceManager.getInstance().removeListener(placeEventListener);
			listenerRegistered = false;
		}

	}

	/**
	 * Receives the start and end of visits to Gimbal places
	 */
	private final PlaceEventListener placeEventListener = new PlaceEventListener() {
		@Override
		public void onVisitStart(Visit visit) {

			// Counted before the enter report so a stop arriving during the visit sees it as open.
			++visitCount;
			Logger.debug(TAG,
					"Visit Info:" + " Enter: " + visit.getPlace().getName() + "; " + visit.getPlace().getIdentifier() + ", at: "
							+ new Date(visit.getArrivalTimeInMillis()));

			GimbalEventHandler.reportEnterEvent(context, visit.getPlace().getIdentifier(), visit.getPlace().getName());

		}

		@Override
		public void onVisitEnd(Visit visit) {

			Logger.debug(TAG,
					"Visit Info:" + " Exit: " + visit.getPlace().getName() + "; " + visit.getPlace().getIdentifier() + ", at: "
							+ new Date(visit.getDepartureTimeInMillis()));

			GimbalEventHandler.reportExitEvent(context, visit.getPlace().getIdentifier(), visit.getPlace().getName());

			// This runs after the exit is reported. If Bluetooth went off or stop() was called
			// during the visit, this exit may be the one that lets monitoring stop.
			--visitCount;

			// Example: Bluetooth turns off with one visit open, so STATE_OFF leaves monitoring
			// running; on exit visitCount drops to 0, Bluetooth is off, and this call stops
			// monitoring and removes the listener.
			if (!GimbalUtils.isBluetoothOn() || !receiverRegistered) {
				Logger.debug(TAG, "Stopping monitor");
				stopMonitoringAndRemoveCallback();
			}
		}
	};

	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// ERROR as the default matches no case below, so a missing state is ignored.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					Logger.debug(TAG, "BluetoothReceiver: STATE_OFF");
					stopMonitoringAndRemoveCallback();
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					Logger.debug(TAG, "BluetoothReceiver: STATE_TURNING_OFF");
					break;
				case BluetoothAdapter.STATE_ON:
					Logger.debug(TAG, "BluetoothReceiver: STATE_ON");

					// start re-adds the listener if an earlier stop removed it.
					if (GimbalSettings.isGimbalEnabled(context)) {
						start();
					}
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					Logger.debug(TAG, "BluetoothReceiver: STATE_TURNING_ON");
					break;
				}
			}
		}
	};
}
