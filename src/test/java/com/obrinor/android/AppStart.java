package com.obrinor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garrotor.advert.geofence.GeofenceBackgroundService;
import com.obrinor.android.v2.NavigationActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServers;
import testsupport.Async;
import testsupport.LocationGrantedApplication;

/**
 * The app's start, in Robolectric: the stand-in servers, then the app from its manifest (location
 * granted), then the launcher activity. Prints what the first screen shows. Not a test: run it
 * with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocationGrantedApplication.class)
public class AppStart {

    @BeforeClass
    public static void startServers() throws Exception {
        StandInServers.start();
    }

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // Prints the data of the first report the reporting service received.
        Async.waitFor("the session-start report", () -> !StandInServers.REPORTING.getReports().isEmpty());
        System.out.println("Reporting service received: " + StandInServers.REPORTING.getReports().get(0).data);

        Async.waitFor("the geofence service start", () -> shadowOf(app).peekNextStartedService() != null);
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        // getNextStartedService removes the intent that the peek above found still queued.
        Robolectric.buildService(GeofenceBackgroundService.class, serviceIntent).create().startCommand(0, 1);
        System.out.println("Geofence service: action " + serviceIntent.getAction() + ", running " + GeofenceBackgroundService.isRunning());

        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // Runs the work posted during setup before the screen is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("First screen: " + activity.getClass().getSimpleName() + ", title \"" + activity.getTitle() + "\"");
        android.support.v4.app.Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("PaywallDialog");
        System.out.println("  over it, the dialog " + dialog.getTag() + ":");
        print(dialog.getView(), "    ");
    }

    private static void print(View view, String indent) {
        // A missing or invisible view is skipped together with its whole subtree.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is checked before TextView because it is a subclass, and for it the hint is
        // printed instead of the text.
        if (view instanceof EditText) {
            System.out.println(indent + "[field: " + ((EditText) view).getHint() + "]");
        } else if (view instanceof TextView) {
            System.out.println(indent + "[" + view.getClass().getSimpleName() + ": " + ((TextView) view).getText() + "]");
        } else if (view instanceof android.widget.ImageButton) {
            System.out.println(indent + "[clear button]");
        }
        // Children are printed depth-first, at the same indent as their parent.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
