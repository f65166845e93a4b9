/*
 * Starts the application under Robolectric and checks what its startup sets up: the shared
 * application instance, the push SDK's context, the pageview handler, the location settings, a
 * session-start report reaching the local reporting server, a geofence service start, and the
 * paywall dialog shown by the launcher activity. The report and the service start are awaited with
 * Async.waitFor, so the test does not depend on them having happened by the time app() returns.
 */
package com.obrinor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.garrotor.advert.geofence.GeofenceBackgroundService;
import com.garrotor.advert.gimbal.GimbalSettings;
import com.obrinor.android.opt.lee.StLouisPageviewHandler;
import com.obrinor.android.v2.NavigationActivity;
import com.obrinor.android.v2.VerveApplication;
import com.urbanairship.UAirship;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import si.garratia.paywall.townnews.PaywallDialog;
import standin.ReportingService;
import standin.StandInServers;
import testsupport.Async;
import testsupport.LocationGrantedApplication;
import testsupport.RoboBase;

@Config(application = LocationGrantedApplication.class)
public class AppStartTest extends RoboBase {

    @Test
    public void appStartsItsPartsAndTheLauncherShowsThePaywall() {
        VerveApplication app = (VerveApplication) app();
        assertSame(app, VerveApplication.getInstance());
        assertSame(app, UAirship.getApplicationContext());
        assertTrue(app.getCAPI() instanceof StLouisPageviewHandler);
        assertEquals("3f6b2c1e-8d4a-4b7e-9c2f-5a1d0e7b6c93", GimbalSettings.getGimbalAPIKey(app));
        assertTrue(GimbalSettings.isGimbalEnabled(app));

        // Each poll scans every report received so far, and only a report with the news-app-key
        // whose data contains "Session start" ends the wait, so reports for other keys or events
        // are ignored.
        Async.waitFor("the session-start report", () -> {
            for (ReportingService.Report report : StandInServers.REPORTING.getReports()) {
                if (report.key.equals("news-app-key") && report.data.contains("Session start")) {
                    return true;
                }
            }
            return false;
        });
        // The wait only peeks, which leaves the intent queued so the next line can take and
        // inspect it; without the wait the queue could still be empty and getNextStartedService
        // would return null.
        Async.waitFor("the geofence service start", () -> shadowOf(app).peekNextStartedService() != null);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GeofenceBackgroundService.class.getName(), service.getComponent().getClassName());
        assertEquals("start", service.getAction());

        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // Idling the main looper runs work posted during activity setup, so a fragment transaction
        // that adds the paywall dialog is committed before the tag lookup.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("PaywallDialog"));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("PaywallDialog") instanceof PaywallDialog);
    }
}
