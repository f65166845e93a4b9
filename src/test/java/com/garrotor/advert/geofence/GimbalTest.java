/*
 * Tests the Gimbal monitoring that GeofenceBackgroundService runs. Monitoring starts with the
 * service, visits become events in GeofenceDatabase, and Bluetooth changes stop and restart
 * monitoring. Turning geofencing or Gimbal off or on is followed as well. Setup makes the device
 * look supported and points the ads server at an unreachable address, so events stay in the local
 * store where gimbalEvents reads them. Visits are built, and the service's PlaceEventListener is
 * reached, through private fields by reflection. PlaceManager is a process-wide singleton, so
 * monitoring is stopped after each test.
 */
package com.garrotor.advert.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.ContentValues;
import android.os.Looper;

import com.garrotor.advert.gimbal.GimbalSettings;
import com.garrotor.advert.gimbal.GimbalWrapper;
import com.gimbal.android.Place;
import com.gimbal.android.PlaceEventListener;
import com.gimbal.android.PlaceManager;
import com.gimbal.android.Visit;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import testsupport.Async;
import testsupport.LocationGrantedApplication;
import testsupport.RoboBase;

@Config(application = LocationGrantedApplication.class)
public class GimbalTest extends RoboBase {

    /** A device with BLE, Bluetooth on, Google Play services and the app's Bluetooth and wake lock permissions. */
    @Before
    public void supportedDevice() {
        // The events stay in the store: the ads server is not reachable.
        GeofenceUtils.setServerUrl(app(), "http://127.0.0.1:1/");
        // The app's own start of active geofencing has ended.
        Async.waitFor("the app's start of the geofence service", () -> shadowOf(app()).peekNextStartedService() != null);
        // The peek above leaves the app's start intent queued for serviceStartedAsTheAppStartsIt.
        // The BLE feature, an enabled adapter, these permissions and Play services together make
        // the device supported, and the last test takes some of them away to get not_supported
        // events.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.WAKE_LOCK);
        // Play services is installed as an enabled package; removing it in the last test yields
        // the "Device not supported" event.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = playServices.packageName;
        playServices.applicationInfo.enabled = true;
        shadowOf(app().getPackageManager()).installPackage(playServices);
    }

    /** The Gimbal SDK's monitoring outlives a test, as it would outlive an app. */
    @After
    public void stopMonitoring() {
        // Guarded so that stopMonitoring runs only when a test left monitoring on.
        if (PlaceManager.getInstance().isMonitoring()) {
            PlaceManager.getInstance().stopMonitoring();
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class and not its superclasses. The field
        // must therefore be declared on the object's own class, or NoSuchFieldException is thrown.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static Visit visit(String placeId, String placeName) throws Exception {
        // Builds a visit whose place has the given identifier and name, set straight into private
        // fields, as in visit("place-7", "Riverfront Kiosk").
        Place place = new Place();
        set(place, "identifier", placeId);
        set(place, "name", placeName);
        Visit visit = new Visit();
        set(visit, "place", place);
        return visit;
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /** The Gimbal events in the geofencing store, as "type id name". */
    private static List<String> gimbalEvents() {
        List<String> events = new ArrayList<String>();
        for (ContentValues event : GeofenceDatabase.get(app()).loadEvents()) {
            // Only events whose external source is "gimbal" count. Each is formatted as type,
            // external id and external name, such as "enter place-7 Riverfront Kiosk", in the
            // order loadEvents returns them.
            if ("gimbal".equals(event.getAsString(GeofenceEvent.KEY_EXTERNAL_SOURCE))) {
                events.add(event.getAsString(GeofenceEvent.KEY_TYPE) + " " + event.getAsString(GeofenceEvent.KEY_EXTERNAL_ID)
                        + " " + event.getAsString(GeofenceEvent.KEY_EXTERNAL_NAME));
            }
        }
        return events;
    }

    private static ServiceController<GeofenceBackgroundService> serviceStartedAsTheAppStartsIt() {
        // Takes the start intent that setup saw queued, so the service is built with exactly the
        // intent the app sent.
        return Robolectric.buildService(GeofenceBackgroundService.class, shadowOf(app()).getNextStartedService())
                .create().startCommand(0, 1);
    }

    private static void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        // Changing the adapter state alone notifies no one, so the broadcast carries the matching
        // EXTRA_STATE to receivers. Idling then runs them on the main looper.
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void serviceStartsGimbalWhichReportsVisitsAndFollowsBluetooth() throws Exception {
        ServiceController<GeofenceBackgroundService> service = serviceStartedAsTheAppStartsIt();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PlaceManager.getInstance().isMonitoring());
        assertNotNull(GimbalWrapper.getAppInstanceId(app()));

        // The listener sits in the private handler field of the service's private gimbalWrapper.
        Object handler = field(field(service.get(), "gimbalWrapper"), "handler");
        PlaceEventListener listener = (PlaceEventListener) field(handler, "placeEventListener");
        listener.onVisitStart(visit("place-7", "Riverfront Kiosk"));
        listener.onVisitEnd(visit("place-7", "Riverfront Kiosk"));

        // Bluetooth off ends monitoring, records "end gimbal Gimbal" and clears the app instance
        // id. Turning it back on records a second "start gimbal Gimbal".
        bluetooth(false);
        assertFalse(PlaceManager.getInstance().isMonitoring());
        assertNull(GimbalWrapper.getAppInstanceId(app()));
        bluetooth(true);
        assertTrue(PlaceManager.getInstance().isMonitoring());
        assertEquals(List.of("start gimbal Gimbal", "enter place-7 Riverfront Kiosk", "exit place-7 Riverfront Kiosk",
                "end gimbal Gimbal", "start gimbal Gimbal"), gimbalEvents());
        service.destroy();
        assertFalse(PlaceManager.getInstance().isMonitoring());
    }

    @Test
    public void gimbalStaysOffAfterActiveGeofencingIsTurnedOff() {
        ServiceController<GeofenceBackgroundService> service = serviceStartedAsTheAppStartsIt();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PlaceManager.getInstance().isMonitoring());

        // The disable makes the app queue a stop intent. Once that intent is delivered and the
        // service has stopped itself, Bluetooth changes neither restart Gimbal nor add events,
        // which is checked against the earlier snapshot.
        GeofenceSettings.setActiveGeofencingEnabled(app(), false);
        Async.waitFor("the stop", () -> shadowOf(app()).peekNextStartedService() != null);
        service.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 2);
        Async.waitFor("the service to stop itself", () -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        List<String> events = gimbalEvents();

        bluetooth(false);
        bluetooth(true);
        assertFalse(PlaceManager.getInstance().isMonitoring());
        assertEquals(events, gimbalEvents());
    }

    @Test
    public void aStopHeldBackByAnOpenVisitIsDoneWhenTheVisitEnds() throws Exception {
        ServiceController<GeofenceBackgroundService> service = serviceStartedAsTheAppStartsIt();
        shadowOf(Looper.getMainLooper()).idle();
        PlaceEventListener listener = (PlaceEventListener) field(field(field(service.get(), "gimbalWrapper"), "handler"),
                "placeEventListener");
        listener.onVisitStart(visit("place-7", "Riverfront Kiosk"));

        // Destroying the service while a visit is open leaves monitoring on. The end of the visit
        // then stops monitoring and records the end event last.
        service.destroy();
        assertTrue(PlaceManager.getInstance().isMonitoring());
        listener.onVisitEnd(visit("place-7", "Riverfront Kiosk"));
        assertFalse(PlaceManager.getInstance().isMonitoring());
        assertEquals("end gimbal Gimbal", gimbalEvents().get(gimbalEvents().size() - 1));
    }

    @Test
    public void gimbalTurnedOnWhileTheServiceRunsIsStartedByTheStartStopCommand() throws Exception {
        // With Gimbal disabled the service creates no wrapper. Enabling it and delivering
        // ACTION_START_STOP_GIMBAL to the running service starts monitoring.
        GimbalSettings.setGimbalEnabled(app(), false);
        ServiceController<GeofenceBackgroundService> service = serviceStartedAsTheAppStartsIt();
        assertNull(field(service.get(), "gimbalWrapper"));

        GimbalSettings.setGimbalEnabled(app(), true);
        service.withIntent(new Intent(app(), GeofenceBackgroundService.class)
                .setAction(GeofenceBackgroundService.ACTION_START_STOP_GIMBAL)).startCommand(0, 2);
        assertTrue(PlaceManager.getInstance().isMonitoring());
        service.destroy();
    }

    @Test
    public void gimbalStopBroadcastStopsMonitoring() {
        GimbalWrapper wrapper = new GimbalWrapper();
        // Initializing the same wrapper again after destroy starts monitoring anew.
        wrapper.initialize(app(), GimbalSettings.getGimbalAPIKey(app()));
        wrapper.destroy(app());
        wrapper.initialize(app(), GimbalSettings.getGimbalAPIKey(app()));
        assertTrue(PlaceManager.getInstance().isMonitoring());

        GimbalEventHandler.sendEvent(app(), "GIMBAL_STOP");
        // Idling lets the stop reach the wrapper before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(PlaceManager.getInstance().isMonitoring());
        assertEquals("end gimbal Gimbal", gimbalEvents().get(gimbalEvents().size() - 1));
    }

    @Test
    public void nothingStartsWithABadKeyOrWithoutPermissionsAndUnsupportedDevicesAreReported() {
        // With Bluetooth off, initialize records one not_supported event naming Bluetooth and does
        // not start monitoring.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        new GimbalWrapper().initialize(app(), GimbalSettings.getGimbalAPIKey(app()));
        assertFalse(PlaceManager.getInstance().isMonitoring());
        assertEquals(List.of("not_supported bluetooth Bluetooth off"), gimbalEvents());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        // A key that is not a UUID and a denied BLUETOOTH permission each leave monitoring off
        // without adding events, so the count stays at 1.
        new GimbalWrapper().initialize(app(), "not-a-uuid");
        shadowOf(app()).denyPermissions(Manifest.permission.BLUETOOTH);
        new GimbalWrapper().initialize(app(), GimbalSettings.getGimbalAPIKey(app()));
        assertFalse(PlaceManager.getInstance().isMonitoring());
        assertEquals(1, gimbalEvents().size());

        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH);
        // Without the Play services package, the second not_supported event names the device.
        shadowOf(app().getPackageManager()).removePackage("com.google.android.gms");
        new GimbalWrapper().initialize(app(), GimbalSettings.getGimbalAPIKey(app()));

        assertFalse(PlaceManager.getInstance().isMonitoring());
        assertEquals("not_supported device Device not supported", gimbalEvents().get(1));
    }
}
