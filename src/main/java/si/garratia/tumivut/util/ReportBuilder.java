/*
 * Builds the JSON report payloads sent to the reporting service and posts them as
 * multipart/form-data over an HttpURLConnection. Session-start and crash reports start from
 * buildBasePayload, which takes the protocol version, device, session and application data from
 * Config and ReportHeader, and then add an "events" array holding one event. Log reports return
 * only a bare event object with no base payload. The static builders need Config.init first, and
 * they catch JSONException, logging it and returning whatever object was built so far. The
 * instance upload methods write a fixed part order: the report JSON, then an optional file, then
 * the closing boundary.
 */
package si.garratia.tumivut.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Surface;
import android.view.WindowManager;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.channels.FileLock;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.garratia.tumivut.beans.DeviceInfo;
import si.garratia.tumivut.beans.LogEntry;
import si.garratia.tumivut.beans.ReportHeader;
import si.garratia.tumivut.beans.JsonSupport;

public class ReportBuilder {

    /**
     * Multipart headers and part delimiters must end in CRLF, so this uses "\r\n" and not just
     * "\n".
     */
    private String lineEnd = "\r\n";

    private String boundaryPrefix = "--";

    /**
     * Sent in the Content-Type header and placed between parts. This exact byte sequence must not
     * occur inside the report or the attached file, or the server would split the body there.
     */
    private String boundary = "Boundary+6120A509275510FA";

    /**
     * Constructs json payload with data that is static for every request
     *
     * @return The base payload
     * @throws JSONException The exception to be thrown if something wrong happens while building
     *                       json object
     */
    public static JSONObject buildBasePayload() throws JSONException {
        // Config.getContext throws NullPointerException before init. That is not a JSONException,
        // so it escapes both this method and the callers' catch blocks.
        Context appContext = Config.getContext();
        ReportHeader header = new ReportHeader(appContext);
        DeviceInfo deviceInfoBean = header.getDeviceInfo();

        JSONObject json_payload = new JSONObject();
        json_payload.put("protocolVersion", header.getProtocolVersion());
        json_payload.put("deviceId", deviceInfoBean.getDeviceId());
        json_payload.put("sessionId", Config.getSessionId());

        JSONObject json_device = new JSONObject();
        json_device.put("model", deviceInfoBean.getModel());
        json_device.put("manufacturer", deviceInfoBean.getManufacturer());
        json_device.put("os", "Android");
        json_device.put("height", deviceInfoBean.getHeight());
        json_device.put("width", deviceInfoBean.getWidth());
        json_device.put("DPI", deviceInfoBean.getDpi());
        json_device.put("firmware", deviceInfoBean.getFirmware());
        json_payload.put("device", json_device);

        JSONObject json_application = new JSONObject();
        json_application.put("version", header.getAppInfo().getVersion());
        json_payload.put("application", json_application);
        return json_payload;
    }

    /**
     * Constructs default json object for start session event
     *
     * @param name The start session event name
     * @return Session start payload
     */
    protected static JSONObject createSessionStart(String name) {
        // Uses the same pattern and default time zone as JsonSupport.formatTime, built locally
        // here.
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        Long timestamp = System.currentTimeMillis();

        // Starts as an empty object, so a JSONException thrown inside buildBasePayload returns
        // "{}". A failure after that returns the base payload without "events".
        JSONObject json_payload = new JSONObject();

        try {
            json_payload = buildBasePayload();
            JSONArray json_events = new JSONArray();
            JSONObject json_event = new JSONObject();
            // The key is the caller's name argument. createDefaultSessionStart passes "name",
            // which gives "name": "Session start". Event type 1 marks a session start.
            json_event.put(name, "Session start");
            json_event.put("time", simpleDateFormat.format(timestamp));
            json_event.put("type", 1);
            json_events.put(json_event);
            json_payload.put("events", json_events);
        } catch (JSONException e) {
            JsonSupport.logError("JSONException", e.getMessage());
        }

        return json_payload;
    }

    /**
     * Constructs json object from a crash event
     *
     * @param name The name of the event
     * @param crashedThread The thread where the crash occurred
     * @param exception The exception that caused the crash
     * @return Crash event payload
     */
    protected static JSONObject createCrashReport(String name, Thread crashedThread, Throwable exception) {
        Context context = Config.getContext();
        JSONObject json_payload = new JSONObject();
        try {
            json_payload = buildBasePayload();
            JSONArray json_events = new JSONArray();
            JSONObject json_event = new JSONObject();

            // The event always gets "name": "crash" and type 3, while the collected data is stored
            // further down under the caller's name argument. The public overload passes "tumivut",
            // so the event holds both "name" and "tumivut" keys.
            json_event.put("name", "crash");
            json_event.put("time", JsonSupport.formatTime(System.currentTimeMillis()));
            json_event.put("type", 3);

            JSONObject json_data = new JSONObject();
            JSONObject json_basic = new JSONObject();
            json_basic.put("exception", ReportBuilder.exceptionToJson(exception));
            // Heap in use is the allocated total minus the free part, so a 64 MB total with 24 MB
            // free reports 41943040 bytes, which is 40 MB.
            json_basic.put("currentMemoryUsage", Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
            json_basic.put("memoryUsageLimit", Runtime.getRuntime().maxMemory());
            json_basic.put("processId", Process.myPid());
            json_basic.put("processName", JsonSupport.getProcessName());
            JSONObject json_threads = new JSONObject();
            json_threads.put("name", crashedThread.getName());
            // Compares the main looper with the looper of the thread running this method, not
            // crashedThread. It is true only when the builder itself runs on the main thread.
            json_threads.put("isUIThread", Looper.getMainLooper().equals(Looper.myLooper()));
            Locale locale = Locale.getDefault();

            String lang = locale.getLanguage();
            String country = locale.getCountry();
            String variant = locale.getVariant();
            // Builds a tag from the locale parts, joined by "-". For "en", "US", "" it becomes
            // "-US" and then "en-US". For "", "US", "" it is "US", and for "", "", "V" it is "V".
            // For "sl", "", "V" it becomes "-V" and then "sl-V".
            String culture = "";

            if (lang != null && country != null && variant != null) {
                if (!country.equals("")) {
                    if (lang.equals("")) {
                        culture += country;
                    } else {
                        culture += "-" + country;
                    }
                }

                if (!variant.equals("")) {
                    if (lang.equals("") && culture.equals("")) {
                        culture += variant;
                    } else {
                        culture += "-" + variant;
                    }
                }

                culture = lang + culture;
            }

            json_threads.put("currentCulture", culture);
            json_threads.put("currentUICulture", culture);
            json_threads.put("threadState", crashedThread.getState().toString());
            json_basic.put("thread", json_threads);

            json_data.put("basic", json_basic);

            JSONObject json_additional = new JSONObject();
            JSONObject json_network = new JSONObject();

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            json_network.put("operator", telephonyManager.getNetworkOperator());

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Network state is read only when ACCESS_NETWORK_STATE is granted. Otherwise, or when
            // the platform has no mobile network info, "mobile" is false.
            if (context.getPackageManager().checkPermission(android.Manifest.permission.ACCESS_NETWORK_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                json_network.put("mobile", mobileInfo != null ? mobileInfo.isConnectedOrConnecting() : false);
            } else {
                json_network.put("mobile", false);
            }

            json_network.put("roaming", telephonyManager.isNetworkRoaming());

            if (context.getPackageManager().checkPermission(android.Manifest.permission.ACCESS_NETWORK_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                // Wi-Fi uses isAvailable, not isConnectedOrConnecting, so "wireless" can be true
                // while the device is not connected to Wi-Fi.
                NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                json_network.put("wireless", wifiInfo != null ? wifiInfo.isAvailable() : false);
            } else {
                json_network.put("wireless", false);
            }
            json_additional.put("network", json_network);

            JSONObject json_deviceInfo = new JSONObject();
            // Passing a null receiver returns the current sticky battery intent without
            // registering anything, so nothing needs to be unregistered later.
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            // The GPS provider state is read only when ACCESS_FINE_LOCATION is granted. Otherwise
            // gpsActive is false.
            if (context.getPackageManager().checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                json_deviceInfo.put("gpsActive", locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
            } else {
                json_deviceInfo.put("gpsActive", false);
            }

            // The raw EXTRA_LEVEL value, or -1 if it is missing. The scale is not read, so this is
            // not always a percentage.
            json_deviceInfo.put("batteryLevel", batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));

            int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

            // Only AC and USB are named. Any other plug type, and -1 when the extra is missing, is
            // reported as "battery".
            switch (plugged) {
                case BatteryManager.BATTERY_PLUGGED_AC:
                    json_deviceInfo.put("powerSource", "AC");
                    break;
                case BatteryManager.BATTERY_PLUGGED_USB:
                    json_deviceInfo.put("powerSource", "USB");
                    break;
                default:
                    json_deviceInfo.put("powerSource", "battery");
            }

            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int rotation = windowManager.getDefaultDisplay().getRotation();

            // Maps display rotation to the service's codes: 0° gives 1, 180° gives 2, 90° gives 3
            // and 270° gives 4. An unknown value falls back to 2.
            switch (rotation) {
                case Surface.ROTATION_0:
                    json_deviceInfo.put("deviceOrientation", 1);
                    break;
                case Surface.ROTATION_90:
                    json_deviceInfo.put("deviceOrientation", 3);
                    break;
                case Surface.ROTATION_180:
                    json_deviceInfo.put("deviceOrientation", 2);
                    break;
                case Surface.ROTATION_270:
                    json_deviceInfo.put("deviceOrientation", 4);
                    break;
                default:
                    json_deviceInfo.put("deviceOrientation", 2);
            }

            // Uses the same codes as deviceOrientation: 3 for landscape and 1 for portrait or any
            // other configuration value.
            json_deviceInfo.put("applicationOrientation", context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 1);


            json_additional.put("deviceInfo", json_deviceInfo);
            json_data.put("additional", json_additional);
            json_event.put(name, json_data);
            JSONArray json_attachments = new JSONArray();
            // Only describes a text/plain attachment named "logcat" with type 2; the log text
            // itself is not part of this JSON.
            json_attachments.put(new JSONObject()
                    .put("contentType", "text/plain")
                    .put("name", "logcat")
                    .put("type", 2));
            json_event.put("attachments", json_attachments);

            json_events.put(json_event);
            json_payload.put("events", json_events);
        } catch (JSONException e) {
            JsonSupport.logError("JSONException", e.getMessage());
        }
        return json_payload;
    }

    /**
     * Creates a json entry for a log report
     *
     * @param name The report name
     * @param logEntry The log
     * @return Log report event payload
     */
    protected static JSONObject createLogReport(String name, LogEntry logEntry) {
        // Unlike the other builders, this returns a single event object with no base payload and
        // no "events" array, keyed by the caller's name argument. The public overload passes
        // "name", giving "name": "Log" with type 5.
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        JSONObject json_payload = new JSONObject();

        try {
            json_payload.put(name, "Log");
            json_payload.put("time", simpleDateFormat.format(logEntry.getTime()));
            json_payload.put("type", 5);
            JSONObject json_log = new JSONObject();
            json_log.put("name", logEntry.getName());
            json_log.put("message", logEntry.getMessage());
            json_log.put("severity", logEntry.getSeverity());
            json_payload.put("log", json_log);
        } catch (JSONException e) {
            JsonSupport.logError("JSONException", e.getMessage());
        }

        return json_payload;
    }

    public static JSONObject createCrashReport(Thread crashedThread, Throwable exception) {
        return createCrashReport("tumivut", crashedThread, exception);
    }

    public static JSONObject createLogReport(LogEntry logEntry) {
        return createLogReport("name", logEntry);
    }

    /**
     * Turns each stack frame into an object and follows getCause recursively, nesting each cause
     * as "innerException". A chain A caused by B caused by C gives three levels. "ILOffset" is
     * always 0, and "nativeOffset" holds the Java line number, which is negative when the line is
     * unknown. A null message leaves "message" out, because org.json removes a key that is put
     * with null.
     */
    private static JSONObject exceptionToJson(Throwable exception) throws JSONException {
        JSONObject json_exception = new JSONObject();
        JSONArray json_arr = new JSONArray();
        StackTraceElement[] stackArr = exception.getStackTrace();

        for (StackTraceElement stackTraceElement : stackArr) {
            JSONObject stackObject = new JSONObject();
            stackObject.put("className", stackTraceElement.getClassName());
            stackObject.put("method", stackTraceElement.getMethodName());
            stackObject.put("module", stackTraceElement.getFileName());
            stackObject.put("ILOffset", 0);
            stackObject.put("nativeOffset", stackTraceElement.getLineNumber());
            json_arr.put(stackObject);
        }

        json_exception.put("stackTrace", json_arr);
        json_exception.put("type", exception.getClass().getName());

        if (exception.getCause() != null) {
            json_exception.put("innerException", exceptionToJson(exception.getCause()));
        }

        json_exception.put("message", exception.getMessage());
        return json_exception;
    }

    public static JSONObject createDefaultSessionStart() {
        return createSessionStart("name");
    }

    /**
     * Passes given parameters to {@link #upload(java.net.HttpURLConnection, String, String, String, String, String)} method
     *
     * @param connection HttpURLConnection object
     * @param report Report json to upload in string format
     * @return HTTP result code returned by server
     * @throws java.io.IOException Exception if writing to output stream or getting response code fails
     */
    public int upload(HttpURLConnection connection, String report) throws IOException {
        return upload(connection, report, null, null, null, null);
    }

    /**
     * Creates a multipart form post request with the report json and, optionally, a single file
     *
     * @param connection HttpURLConnection object
     * @param report     Report json to upload in string format
     * @param parameterName Form field name of the file (if null then only the report is uploaded)
     * @param fileName Name of the file sent in the form
     * @param filePath Path of the file to upload
     * @param contentType MIME content type
     * @return HTTP result code returned by server, or 406 if the report is empty
     * @throws java.io.IOException Exception if writing to output stream or getting response code fails
     */
    public int upload(HttpURLConnection connection, String report, String parameterName, String fileName, String filePath, String contentType) throws IOException {
        int result;
        FileLock fileLock = null;

        // An empty or null report returns 406 before the connection is configured or opened, so
        // nothing is sent.
        if (report == null || report.isEmpty()) {
            return HttpURLConnection.HTTP_NOT_ACCEPTABLE;
        }

        FileInputStream inputStream = null;
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Accept", "multipart/form-data");
        connection.setRequestProperty("Content-Type","multipart/form-data;boundary=" + boundary);
        // Chunked streaming sends the body in 2048-byte chunks without buffering it all to compute
        // a Content-Length. It must be set before getOutputStream.
        connection.setChunkedStreamingMode(2048);
        DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
        // The body is "--" + boundary + CRLF, the part headers, a blank line, the UTF-8 JSON, and
        // a CRLF. An optional file part follows in the same form, and the body ends with "--" +
        // boundary + "--" + CRLF.
        outputStream.writeBytes(boundaryPrefix + boundary + lineEnd);
        outputStream.writeBytes("Content-Disposition:  form-data; name=\"data\"; filename=\"data\"" + lineEnd);
        outputStream.writeBytes("Content-Type: application/json" + lineEnd + lineEnd);
        outputStream.write(report.getBytes("UTF-8"));
        outputStream.writeBytes(lineEnd);

        // The file part is added only when parameterName is non-null and filePath is non-empty.
        // fileName and contentType are written as given, even when null.
        if (parameterName != null && !TextUtils.isEmpty(filePath)) {
            outputStream.writeBytes(boundaryPrefix + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition:  form-data; name=\"" + parameterName + "\"; filename=\"" + fileName + "\"" + lineEnd);
            outputStream.writeBytes("Content-Type: " + contentType + lineEnd + lineEnd);

            try {
                inputStream = new FileInputStream(filePath);
                // A FileInputStream channel is read-only, and Java allows only a shared lock on
                // such a channel. This lock covers the whole file while it is copied, and it keeps
                // out any process that holds an exclusive lock on the file.
                fileLock = inputStream.getChannel().lock(0, Long.MAX_VALUE, true);
                byte[] buffer = new byte[2048];

                for (int i = inputStream.read(buffer); i != -1; i = inputStream.read(buffer)) {
                    outputStream.write(buffer, 0, i);
                }
            } catch (Throwable e) {
                // Release the lock and the file before passing the failure on
                if (fileLock != null && fileLock.isValid()) {
                    fileLock.release();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                // The lock is released and the stream closed first. Java's rethrow of a caught
                // Throwable lets this propagate under the method's IOException declaration,
                // because the try block throws only IOException and unchecked errors.
                throw e;
            }

            if (fileLock != null && fileLock.isValid()) {
                fileLock.release();
            }

            if (inputStream != null) {
                inputStream.close();
            }
            outputStream.writeBytes(lineEnd);
        }

        outputStream.writeBytes(boundaryPrefix + boundary + boundaryPrefix + lineEnd);
        outputStream.flush();
        outputStream.close();
        // The response code is read only after the output stream is closed, and reading it waits
        // for the server's reply.
        result = connection.getResponseCode();
        connection.disconnect();
        return result;
    }
}
