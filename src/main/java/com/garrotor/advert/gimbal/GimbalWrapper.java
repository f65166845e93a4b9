/*
 * Sets Gimbal up for an application and controls its handler. initialize checks that the API key
 * parses as a UUID, that the manifest permissions are present and that the device has BLE and
 * Google Play services, then sets the key, creates a GeofenceGimbalHandler, listens for local
 * GIMBAL_START and GIMBAL_STOP broadcasts that forward to it, and starts it. destroy stops the
 * handler and removes the listener. getAppInstanceId returns Gimbal's instance identifier only
 * while monitoring is active, and null otherwise.
 */
package com.garrotor.advert.gimbal;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.gimbal.android.Gimbal;
import com.gimbal.android.PlaceManager;
import com.garrotor.advert.geofence.GeofenceUtils;
import com.garrotor.advert.geofence.GimbalEventHandler;
import com.garrotor.advert.internal.ContextChecks;
import com.garrotor.advert.internal.Logger;

import java.util.UUID;

public class GimbalWrapper {

    /**
     * The null checks matter because handler stays null until initialize completes and is cleared
     * again by destroy.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Logger.info("GimbalBroadcastReceived" + intent.toString());
            if ("GIMBAL_START".equals(intent.getAction())) {
                if (handler != null) {
                    handler.start();
                }

            } else if ("GIMBAL_STOP".equals(intent.getAction())) {
                if (handler != null) {
                    handler.stop();
                }

            }
        }
    };

    /**
     * Non-null only between a successful initialize and destroy.
     */
    private GeofenceGimbalHandler handler;

    public void initialize(final Application app, final String apiKey) {

        if (app == null) {

            Logger.error("Null app passed as an argument!");

        } else {

            try {

                // Throws for a key that isn't in UUID form and for a null key, and both cases are
                // logged as an invalid format.
                UUID.fromString(apiKey);

            } catch (Exception e) {


                Logger.error("Invalid API key format!");
                return;

            }

            Context context = app.getApplicationContext();

            // When permissions are missing, checkPermissions has already logged warnings and
            // nothing else happens, with no not-supported event reported.
            if (checkPermissions(context)) {

                boolean supportedForGimbal = false;
                // Both BLE support and Google Play services are required.
                if (GimbalUtils.isBLESupported(context) && GeofenceUtils.isGooglePlayServicesAvailable(context)) {
                    supportedForGimbal = true;
                }

                if (!supportedForGimbal) {
                    GimbalEventHandler.reportDeviceNotSupported(context);

                    Logger.error("Gimbal will not work on your device");
                    return;
                }

                Gimbal.setApiKey(app, apiKey);

                // Built with the application context, so it holds no reference to a shorter-lived
                // context.
                handler = new GeofenceGimbalHandler(context);

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("GIMBAL_START");
                intentFilter.addAction("GIMBAL_STOP");

                // LocalBroadcastManager only delivers intents sent inside this app's process.
                LocalBroadcastManager.getInstance(context).registerReceiver(
                        broadcastReceiver, intentFilter);


                // Starts right away; later broadcasts can stop or restart the same handler.
                handler.start();
            }
        }
    }


    /**
     * Both checks always run instead of short-circuiting, so a warning is logged for each missing
     * permission group.
     */
    private boolean checkPermissions(Context context) {
        boolean isOk = true;

        if (!hasBluetoothPermissions(context)) {
            Logger.warn("!!!! Please add android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN permissions to your AndroidManifest.xml if you want to use Gimbal !!!!");
            isOk = false;
        }

        if (!hasWakeLockPermission(context)) {
            Logger.warn("!!!! Please add android.permission.WAKE_LOCK permission to your AndroidManifest.xml if you want to use Gimbal !!!!");
            isOk = false;
        }
        return isOk;
    }


    /**
     * Used by getAppInstanceId, which needs a boolean result without logging warnings.
     */
    private static synchronized boolean hasAllPermissions(Context context) {

        return hasBluetoothPermissions(context) &&
                hasWakeLockPermission(context);
    }



    private static synchronized boolean hasBluetoothPermissions(Context context) {

        return (ContextChecks.hasPermission(context, Manifest.permission.BLUETOOTH) &&
                ContextChecks.hasPermission(context, Manifest.permission.BLUETOOTH_ADMIN));
    }

    private static synchronized boolean hasWakeLockPermission(Context context) {

        return ContextChecks.hasPermission(context, Manifest.permission.WAKE_LOCK);
    }

    public static String getAppInstanceId(Context context) {

        String instanceId = null;

        try {

            // Throws when the Gimbal library isn't on the classpath; the catch below then leaves
            // the result null.
            Class.forName("com.gimbal.android.PlaceManager");
            boolean supportedForGimbal = false;
            if (GimbalUtils.isBLESupported(context.getApplicationContext()) && hasAllPermissions(context.getApplicationContext())) {
                // Requires active monitoring, so the id is null before start and after a stop.
                if (PlaceManager.getInstance().isMonitoring()) {
                    supportedForGimbal = true;
                }
            }

            if (supportedForGimbal) {

                instanceId = Gimbal.getApplicationInstanceIdentifier();
            }

        } catch (Exception e) {

            // Do nothing here.
        }

        return instanceId;
    }

    /**
     * Does nothing when handler is null, including a second call or an initialize that didn't
     * finish.
     */
    public synchronized void destroy(Context context) {
        if (handler != null) {
            handler.stop();
            handler = null;

            LocalBroadcastManager.getInstance(context).unregisterReceiver(
                    broadcastReceiver);
        }
    }

}
