package com.garrotor.advert.geofence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.obrinor.android.v2.VerveApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import standin.StandInServers;
import testsupport.Async;
import testsupport.LocationGrantedApplication;
import testsupport.RoboBase;

@Config(application = LocationGrantedApplication.class)
public class GeofencingTest extends RoboBase {
    private LocationManager locationManager;

    @Before
    public void gpsOn() {
        locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** A location fix, a quarter of an hour after the one before, as the platform hands them on. */
    private void fix(double latitude, double longitude) {
        // Advancing the main looper clock by 16 minutes runs any tasks that came due before the
        // fix. The fix then takes its wall time and elapsed time from the advanced clocks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        // Runs the location callbacks that the simulated fix posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The ads server's events from index from on, as "type id". */
    private static List<String> eventsSince(int from) {
        List<String> events = new ArrayList<String>();
        List<JSONObject> all = StandInServers.ADS.getEvents();
        // from must not exceed the current event count, or subList throws. Each event maps to one
        // entry, so {"type":"exit","id":"r-101"} becomes "exit r-101", and an event without an id
        // is just its type.
        for (JSONObject event : all.subList(from, all.size())) {
            events.add(event.optString("type") + (event.has("id") ? " " + event.optString("id") : ""));
        }
        return events;
    }

    private static Intent nextServiceIntent() {
        // Peeking leaves the intent queued. getNextStartedService then removes it, so the next
        // call waits for a newer start.
        Async.waitFor("a service start", () -> shadowOf(app()).peekNextStartedService() != null);
        return shadowOf(app()).getNextStartedService();
    }

    @Test
    public void serviceQueriesAddsRegionsReportsTransitionsDispatchesAndStops() {
        // Taken before the first fix, so the later checks ignore events from earlier tests.
        int from = StandInServers.ADS.getEvents().size();
        fix(38.60, -90.25);

        Intent start = nextServiceIntent();
        ServiceController<GeofenceBackgroundService> service = Robolectric.buildService(GeofenceBackgroundService.class, start)
                .create().startCommand(0, 1);
        assertTrue(GeofenceBackgroundService.isRunning());
        // Only a bind intent that carries debugmode true returns the binder; a plain intent gets
        // null.
        assertNull(service.get().onBind(new Intent()));
        GeofenceBackgroundServiceBinder binder = (GeofenceBackgroundServiceBinder) service.get()
                .onBind(new Intent().putExtra("debugmode", true));

        Async.waitFor("the nearby regions to be added", () -> binder.getMonitoredRegionIds().length == 4);
        String[] ids = binder.getMonitoredRegionIds();
        Arrays.sort(ids);
        assertArrayEquals(new String[] {"r-101", "r-102", "r-103", "r-104"}, ids);

        // Moving to the second point and back produces the enter and exit of r-101 that are
        // checked below.
        fix(38.6270, -90.1994);
        fix(38.60, -90.25);
        binder.dispatchEvents();
        Async.waitFor("the dispatch", () -> eventsSince(from).contains("exit r-101"));
        assertTrue(eventsSince(from).containsAll(List.of("enable", "start r-101", "start r-104", "enter r-101")));
        // Because the entries map one to one, a position in eventsSince(from) plus from is the
        // same event's index in the server's full list.
        JSONObject enter = StandInServers.ADS.getEvents().get(from + eventsSince(from).indexOf("enter r-101"));
        assertEquals("region", enter.optString("monitored"));
        assertEquals("Riverfront Mall", enter.optString("name"));
        assertEquals(11, enter.optInt("segment_id"));
        // Events that were sent are removed from the local database once the dispatch has gone
        // through.
        Async.waitFor("the sent events to be deleted", () -> GeofenceDatabase.get(app()).loadEvents().isEmpty());

        int beforeStop = StandInServers.ADS.getEvents().size();
        // Turning active geofencing off makes the app start the service again with action "stop",
        // which the test delivers by hand. The service then reports disable and the end of all
        // four regions, and stops itself.
        GeofenceSettings.setActiveGeofencingEnabled(app(), false);
        Intent stop = nextServiceIntent();
        assertEquals("stop", stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        Async.waitFor("the last dispatch", () -> eventsSince(beforeStop).contains("end r-104"));
        assertTrue(eventsSince(beforeStop).containsAll(List.of("disable", "end r-101", "end r-102", "end r-103")));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(GeofenceBackgroundService.isRunning());
    }

    @Test
    public void laterStartAddsTheStoredRegionsAgainWithoutStartEvents() {
        // With first launch cleared, the service adds back only the ids saved as monitored and
        // records no "start" events. r-8 is stored but not monitored.
        GeofenceSettings.setFirstLaunch(app(), false);
        GeofenceDatabase database = GeofenceDatabase.get(app());
        database.replaceRegions(List.of(new GeofenceRegion("r-9", "Old Town", 9, 38.6, -90.2, 100),
                new GeofenceRegion("r-8", "Not monitored", 8, 38.6, -90.3, 100)));
        database.saveMonitoredIds(new String[] {"r-9"});

        ServiceController<GeofenceBackgroundService> service = Robolectric.buildService(GeofenceBackgroundService.class,
                new Intent("start")).create().startCommand(0, 1);
        GeofenceBackgroundServiceBinder binder = (GeofenceBackgroundServiceBinder) service.get()
                .onBind(new Intent().putExtra("debugmode", true));

        Async.waitFor("the stored region to be added", () -> binder.getMonitoredRegionIds().length == 1);
        assertEquals("r-9", binder.getMonitoredRegionIds()[0]);
        for (ContentValues event : database.loadEvents()) {
            assertFalse(event.toString(), "start".equals(event.getAsString(GeofenceEvent.KEY_TYPE)));
        }
        service.destroy();
    }

    @Test
    public void diagnosticModeStoresFixesWhileItIsOn() {
        LocationProvider provider = new LocationProvider(app());
        provider.start();

        // Only the fix taken while diagnostic mode is on is stored as a "diagloc" event.
        // getLastLocation still follows the later fix.
        GeofenceSettings.setDiagnosticMode(app(), true);
        fix(38.61, -90.21);
        GeofenceSettings.setDiagnosticMode(app(), false);
        fix(38.62, -90.22);
        provider.stop();

        List<ContentValues> diagnostic = new ArrayList<ContentValues>();
        for (ContentValues event : GeofenceDatabase.get(app()).loadEvents()) {
            if ("diagloc".equals(event.getAsString(GeofenceEvent.KEY_TYPE))) {
                diagnostic.add(event);
            }
        }
        assertEquals(1, diagnostic.size());
        assertEquals(38.61, diagnostic.get(0).getAsDouble(GeofenceEvent.KEY_LATITUDE), 1e-9);
        assertEquals(-90.21, diagnostic.get(0).getAsDouble(GeofenceEvent.KEY_LONGITUDE), 1e-9);
        assertEquals(38.62, provider.getLastLocation().getLatitude(), 1e-9);
    }

    /**
     * VerveApplication replaces the location-granted application here, so the setting change has
     * no effect. Active geofencing stays on, no service start is queued and no event is stored.
     */
    @Test
    @Config(application = VerveApplication.class)
    public void withoutLocationPermissionNothingChanges() {
        GeofenceSettings.setActiveGeofencingEnabled(app(), false);

        assertTrue(GeofenceSettings.isActiveGeofencingEnabled(app()));
        assertNull(shadowOf(app()).peekNextStartedService());
        assertTrue(GeofenceDatabase.get(app()).loadEvents().isEmpty());
    }

    @Test
    @Config(application = VerveApplication.class)
    public void settingsRules() {
        // A period of zero is rejected with IllegalArgumentException, while 5000 is kept as given.
        assertThrows(IllegalArgumentException.class, () -> GeofenceSettings.setPeriodForQueryTask(app(), 0));
        GeofenceSettings.setPeriodForQueryTask(app(), 5000);
        assertEquals(5000, GeofenceSettings.getPeriodForQueryTask(app()));

        // Setting limited ad tracking to true makes isActiveGeofencingEnabled return false.
        GeofenceSettings.setActiveGeofencingLAT(app(), true);
        assertFalse("limited ad tracking turns active geofencing off", GeofenceSettings.isActiveGeofencingEnabled(app()));
    }
}
