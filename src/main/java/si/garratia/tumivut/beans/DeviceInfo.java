/*
 * Takes the display metrics from the context's resources when built and reads the other device
 * fields from the platform on each call.
 */
package si.garratia.tumivut.beans;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

/**
 * The device fields of a report.
 */
public class DeviceInfo {
    private final Context context;
    private final DisplayMetrics metrics;

    public DeviceInfo(Context context) {
        this.context = context;
        this.metrics = context.getResources().getDisplayMetrics();
    }

    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public int getHeight() {
        return metrics.heightPixels;
    }

    public int getWidth() {
        return metrics.widthPixels;
    }

    public int getDpi() {
        // densityDpi is the density bucket, such as 160 or 480, not the measured physical dpi.
        return metrics.densityDpi;
    }

    public String getFirmware() {
        // This is Android's release string, not a build number.
        return Build.VERSION.RELEASE;
    }
}
