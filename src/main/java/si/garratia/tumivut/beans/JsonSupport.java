/*
 * Keeps helpers shared by the report code: reading the app's version name, parsing JSON with Gson,
 * formatting timestamps, logging gated by Config's debug flag, and looking up the current process
 * name. saveReport and uploadPending hand stored reports and files to upload tasks, each built
 * with a fresh ReportBuilder. The logging helpers and getProcessName read static state from
 * Config, so Config.init must have run before getProcessName is called, and the debug flag decides
 * whether anything is logged.
 */
package si.garratia.tumivut.beans;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import si.garratia.tumivut.util.Config;
import si.garratia.tumivut.util.FileUploadTask;
import si.garratia.tumivut.util.ReportUploadTask;
import si.garratia.tumivut.util.ReportBuilder;
import si.garratia.tumivut.util.storage.ReportStore;
import si.garratia.tumivut.util.storage.StoredReport;

public class JsonSupport {
    private String version;

    /**
     * Reads versionName from the package manager for this app's own package. Any failure is logged
     * (in debug mode only) and leaves version null, so getVersion can return null.
     */
    public JsonSupport(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            logError("TUMIVUT", "Version could not be retrieved");
        }
    }

    public final String getVersion() {
        return version;
    }

    /**
     * Each call builds a new Gson from createGson, so parsing uses the date pattern and version
     * settings set there.
     */
    public static Object fromJson(Reader json, Class type) {
        return createGson().fromJson(json, type);
    }

    public static Object fromJson(Reader json, Type type) {
        return createGson().fromJson(json, type);
    }

    public static String formatTime(long time) {
        // "SSS" pads milliseconds to three digits, so 5 ms past the second gives ".005".
        // "Z" gives an offset such as "+0100", with no colon.
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        return simpleDateFormat.format(time);
    }

    /**
     * Writes only when Config.isDebugMode() is true; a null message is logged as the text "null".
     */
    public static void logError(String tag, String message) {
        if (Config.isDebugMode()) {
            Log.e(tag, message == null ? "null" : message);
        }
    }

    public static void logInfo(String tag, String message) {
        if (Config.isDebugMode()) {
            Log.i(tag, message == null ? "null" : message);
        }
    }

    /**
     * The pending list is read before the new report is stored, and the new report is appended to
     * it, so one upload task starts per earlier pending report plus one for this report. If
     * storing fails with IOException, the error is logged and the earlier pending reports are
     * still sent. uploadPending then starts a separate task for every file the store returns.
     */
    public static void saveReport(JSONObject jsonObject, String logcat, ReportStore store) {
        List<StoredReport> fileList = store.getPendingReports();
        try {
            StoredReport file = store.store(jsonObject.toString(), logcat);
            fileList.add(file);
        } catch (IOException e) {
            logError("TUMIVUT", e.getMessage());
        }

        for (StoredReport file : fileList) {
            logInfo("TUMIVUT", "FILE PRESAVED");
            new ReportUploadTask(new ReportBuilder()).execute(file);
        }

        uploadPending(store);
    }

    public static void uploadPending(ReportStore store) {
        for (File file : store.getStoredFiles()) {
            uploadFile(store, file);
        }
    }

    /**
     * The callback is set to null, so nothing is notified when this upload ends.
     */
    public static void uploadFile(ReportStore store, File file) {
        FileUploadTask task = new FileUploadTask(store, new ReportBuilder());
        task.setCallback(null);
        task.execute(file);
    }

    /**
     * Finds the entry in the running-process list whose pid equals this process's pid and returns
     * its name. It returns null when no entry matches. It needs Config.init first, because
     * Config.getContext throws otherwise.
     */
    public static String getProcessName() {
        String processName = null;
        int pid = Process.myPid();
        ActivityManager activityManager = (ActivityManager) Config.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : procInfos) {
            if (runningAppProcessInfo.pid == pid) {
                processName = runningAppProcessInfo.processName;
                break;
            }
        }
        return processName;
    }

    private static Gson createGson() {
        return new GsonBuilder()
                .setDateFormat(ISO8601_DATE_FORMAT)
                .enableComplexMapKeySerialization()
                .serializeNulls()
                .setPrettyPrinting()
                .setVersion(1.0)
                .create();
    }

    /**
     * The 'Z' is quoted, so it is matched as a literal letter and not read as a time-zone offset.
     */
    private static final String ISO8601_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
}
