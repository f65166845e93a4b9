package testsupport;

import android.app.Application;
import android.os.AsyncTask;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServers;

/**
 * Runs a test in Robolectric with the app from the manifest and the stand-in servers up. After each
 * test the process-wide state that a real process would lose is reset, since Robolectric keeps
 * static fields from test to test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RoboBase {

    @BeforeClass
    public static void startServers() throws Exception {
        StandInServers.start();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @After
    public void resetProcessState() throws Exception {
        // A task still running from this test, such as the app start's advertising-info lookup,
        // would otherwise write into the next test's stores.
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Async.waitFor("background tasks", () -> background.getActiveCount() == 0 && background.getQueue().isEmpty());
        setStatic("com.garrotor.advert.geofence.GeofenceBackgroundService", "running", false);
        setStatic("com.garrotor.advert.geofence.GeofenceDatabase", "instance", null);
        setStatic("com.obrinor.android.managers.SettingsManager", "instance", null);
        setStatic("si.garratia.tumivut.util.Config", "sessionStartEnabled", true);
        ((Map<?, ?>) getStatic("com.garrotor.advert.geofence.GeofenceRequester", "geofences")).clear();
        ((Collection<?>) getStatic("com.garrotor.advert.geofence.GeofenceRequester", "inside")).clear();
        ((Collection<?>) getStatic("com.garrotor.advert.geofence.LocationProvider", "started")).clear();
        setStatic("android.support.v4.content.LocalBroadcastManager", "mInstance", null);
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    public static Object getStatic(String className, String name) throws Exception {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    public static void setStatic(String className, String name, Object value) throws Exception {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
