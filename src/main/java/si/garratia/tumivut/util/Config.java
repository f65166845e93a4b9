/*
 * Holds the library's settings in static fields: the application context, a lazily created session
 * id, the service base URL, the app key, and flags and sizes set from loosely typed option values.
 * The service URL and key are combined into the upload and feedback URLs. Config.init must run
 * first, because getContext, and getFeedbackUrl through it, throw while the context is null. Most
 * setters turn their argument into a string and parse it; the ones wrapped in try/catch log a bad
 * value and keep the old setting.
 */
package si.garratia.tumivut.util;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

import si.garratia.tumivut.beans.DeviceInfo;

/**
 * Global settings of the library.
 */
public final class Config {


    /**
     * The application context from init, never an Activity. It stays null until init runs.
     */
    private static Context context;
    private static String sessionId;

    /**
     * The base url of the reporting service
     */
    private static String serviceUrl = "https://service.example/";

    /**
     * The key for this application
     */
    private static String appKey;

    private static boolean sessionStartEnabled = true;

    /**
     * Defaults to 10 until setAppenderFileSize parses a new value.
     */
    private static long appenderFileSize = 10;

    private static boolean debugMode = false;

    /**
     * The base URL is pasted in directly, so it must end in "/". A base "B/" and key "K" give
     * "B/api/log/multipart?key=K". Before setAppKey runs, String.format writes the key as "null".
     */
    public static String getApiLogUrl() {
        return String.format("%sapi/log/multipart?key=%s", serviceUrl, appKey);
    }

    /**
     * Builds a DeviceInfo from the application context for the device id, so it throws if init has
     * not run.
     */
    public static String getFeedbackUrl() {
        return String.format("%sfeedback/issues?key=%s&deviceId=%s", serviceUrl, appKey, new DeviceInfo(getContext()).getDeviceId());
    }

    /**
     * A null argument throws NullPointerException inside the try, and an empty string throws
     * IllegalArgumentException. Both are caught and logged, and serviceUrl keeps its previous
     * value.
     */
    public static void setServiceUrl(Object serviceUrlObj) {
        try {
            String url = serviceUrlObj.toString();
            if (url == null || url.isEmpty()) {
                throw new IllegalArgumentException();
            }
            serviceUrl = url;
        } catch (Exception e) {
            Log.e("OPTIONS MANAGER", "Error while parsing service url property");
        }
    }

    public static void setAppKey(String appKey) {
        if (appKey == null || appKey.isEmpty()) {
            throw new IllegalArgumentException("Application key can not be null or empty");
        }

        Config.appKey = appKey;
    }

    /**
     * Throws NullPointerException instead of returning null, so callers fail at once if init was
     * skipped.
     */
    public static Context getContext() {
        if (context == null) {
            throw new NullPointerException("Application context is null, did you miss Tumivut.init() call?");
        }

        return context;
    }

    /**
     * The first call creates a random UUID and stores it in the static field. Every later call in
     * this process returns that same id, which buildBasePayload sends as "sessionId".
     */
    public static String getSessionId() {
        if (sessionId != null) {
            return sessionId;
        } else {
            sessionId = UUID.randomUUID().toString();
            return sessionId;
        }
    }

    /**
     * Stores the application context, not the one passed in, so the static field does not hold on
     * to a shorter-lived context such as an Activity.
     */
    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Application context is required");
        }
        Config.context = context.getApplicationContext();
    }

    public static void setMemoryWarningEnabled(Object memoryWarningEnabledObj) {
        boolean memoryWarningEnabled = Boolean.parseBoolean(memoryWarningEnabledObj.toString());
    }

    public static void setNavigationLoggingEnabled(Object navigationLoggingEnabledObj) {
        boolean navigationLoggingEnabled = Boolean.parseBoolean(navigationLoggingEnabledObj.toString());

    }

    public static void setSessionStartEnabled(Object sessionStartEnabledObj) {
        // Only "true" in any letter case enables the session-start report. A null argument throws.
        sessionStartEnabled = Boolean.parseBoolean(sessionStartEnabledObj.toString());
    }

    /**
     * Non-numeric text or a null argument is caught and logged, so the size stays at its previous
     * value, which starts at 10.
     */
    public static void setAppenderFileSize(Object appenderFileSizeObj) {
        try {
            appenderFileSize = Long.parseLong(appenderFileSizeObj.toString());
        } catch (Exception e) {
            Log.e("OPTIONS MANAGER", "Error while parsing appender file size property");
        }
    }

    public static boolean isSessionStartEnabled() {
        return sessionStartEnabled;
    }

    public static long getAppenderFileSize() {
        return appenderFileSize;
    }

    public static void setAppenderTimeFrame(Object appenderTimeFrame) {
        try {
            long appenderTimeFrameLong = Long.parseLong(appenderTimeFrame.toString());
        } catch (Exception e) {
            Log.e("OPTIONS MANAGER", "Error while parsing appender time frame property");
        }
    }

    public static void setUploaderTimeInterval(Object uploaderTimeInterval) {
        try {
            long uploaderTimeIntervalLong = Long.parseLong(uploaderTimeInterval.toString());
        } catch (Exception e) {
            Log.e("OPTIONS MANAGER", "Error while parsing uploader time interval property");
        }
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Only "true" in any letter case turns debug logging on; anything else turns it off. A null
     * argument throws NullPointerException, which is not caught here.
     */
    public static void setDebugMode(Object isDebugMode) {
        debugMode = Boolean.parseBoolean(isDebugMode.toString());
    }
}
