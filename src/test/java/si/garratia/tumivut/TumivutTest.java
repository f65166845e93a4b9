/*
 * Tests the Tumivut reporting library against the local reporting server at SERVICE. Tumivut.init
 * sends a session-start report unless "session.start.enabled" is "false", installs CrashHandler as
 * the default uncaught-exception handler, and uploads report files left in the app's files
 * directory. ReportFileStore writes such files under a name prefix, and FileUploadTask uploads
 * one; a file leaves the store once the service has accepted it, while a failed upload leaves it
 * in place. Other tests cover the status codes the service answers, the empty-key check, the JSON
 * of a log report, the feedback URL and JsonSupport parsing.
 */
package si.garratia.tumivut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

import si.garratia.tumivut.beans.JsonSupport;
import si.garratia.tumivut.beans.LogEntry;
import si.garratia.tumivut.util.Config;
import si.garratia.tumivut.util.FileUploadTask;
import si.garratia.tumivut.util.ReportBuilder;
import si.garratia.tumivut.util.store.ReportFileStore;
import standin.ReportingService;
import standin.StandInServers;
import testsupport.Async;
import testsupport.RoboBase;

public class TumivutTest extends RoboBase {
    private static final String SERVICE = "http://127.0.0.1:" + StandInServers.PORT + "/";
    /**
     * The message mixes non-ASCII letters and symbols so the crash test can check that it reaches
     * the report unchanged.
     */
    private static final String NON_ASCII = "Größe 4096×4096 wird nicht unterstützt";

    /**
     * service.url always points at the local server. Extra arguments are key/value pairs and
     * override it if they repeat the key.
     */
    private static Map<String, String> properties(String... keysAndValues) {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("service.url", SERVICE);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return properties;
    }

    /**
     * Each poll scans the whole report list and keeps the last match, so if several reports share
     * the key the latest in list order is returned.
     */
    private static ReportingService.Report awaitReport(String key) {
        AtomicReference<ReportingService.Report> found = new AtomicReference<ReportingService.Report>();
        Async.waitFor("a report with key " + key, () -> {
            for (ReportingService.Report report : StandInServers.REPORTING.getReports()) {
                if (report.key.equals(key)) {
                    found.set(report);
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    private static File[] reportFiles(String prefix) {
        return app().getFilesDir().listFiles((dir, name) -> name.startsWith(prefix));
    }

    @Test
    public void initSendsTheSessionStartAndInstallsTheCrashHandler() throws Exception {
        // With no extra properties, session start stays enabled.
        Tumivut.init(app(), "key-session", properties());

        JSONObject report = new JSONObject(awaitReport("key-session").data);
        JSONObject event = report.getJSONArray("events").getJSONObject(0);
        // Type 1 marks a session-start event.
        assertEquals(1, event.getInt("type"));
        assertEquals("Session start", event.getString("name"));
        assertEquals("3.2.1", report.getJSONObject("application").getString("version"));
        assertEquals("Android", report.getJSONObject("device").getString("os"));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // Files prefixed "ss_" hold session-start reports, and the directory is left without one
        // once the server has accepted it.
        Async.waitFor("the accepted report's file to go", () -> reportFiles("ss_").length == 0);
    }

    @Test
    public void uncaughtExceptionIsReportedAndTheEarlierHandlerStillRuns() throws Exception {
        // The system's sticky battery broadcast, as on a device.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        // The earlier handler is installed before init so that CrashHandler can be seen to pass
        // the exception on to it.
        AtomicReference<Throwable> earlier = new AtomicReference<Throwable>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> earlier.set(e));
        Tumivut.init(app(), "key-crash", properties("session.start.enabled", "false"));

        Thread thread = new Thread(() -> {
            throw new IllegalStateException(NON_ASCII, new ArithmeticException("cause"));
        }, "worker");
        // join returns only once the thread has ended, and Java runs the uncaught-exception
        // handler on that thread before it ends, so the handling has finished by then.
        thread.start();
        thread.join();

        assertEquals(NON_ASCII, earlier.get().getMessage());
        JSONObject event = new JSONObject(awaitReport("key-crash").data).getJSONArray("events").getJSONObject(0);
        // Type 3 marks a crash event. The cause appears as innerException inside the exception
        // object.
        assertEquals(3, event.getInt("type"));
        JSONObject basic = event.getJSONObject("tumivut").getJSONObject("basic");
        JSONObject exception = basic.getJSONObject("exception");
        assertEquals("java.lang.IllegalStateException", exception.getString("type"));
        assertEquals(NON_ASCII, exception.getString("message"));
        assertEquals("cause", exception.getJSONObject("innerException").getString("message"));
        assertTrue(exception.getJSONArray("stackTrace").length() > 0);
        assertEquals("worker", basic.getJSONObject("thread").getString("name"));
        JSONObject additional = event.getJSONObject("tumivut").getJSONObject("additional");
        assertTrue(additional.getJSONObject("network").has("wireless"));
        // The power source and battery level come from the sticky battery broadcast sent at the
        // start of this test.
        assertEquals("USB", additional.getJSONObject("deviceInfo").getString("powerSource"));
        assertEquals(80, additional.getJSONObject("deviceInfo").getInt("batteryLevel"));
    }

    @Test
    public void reportsLeftFromAnEarlierRunAreSentWithTheirLogcatAndRemoved() throws Exception {
        // The second argument of store is attached to the report, and null means no attachment.
        new ReportFileStore("ss_", app().getFilesDir()).store("{\"left\":\"over\"}", "E/app: earlier crash");
        new ReportFileStore("crash_", app().getFilesDir()).store("{\"crash\":\"earlier\"}", null);

        Tumivut.init(app(), "key-pending", properties("session.start.enabled", "false"));

        // The empty files directory shows that both reports were accepted and deleted.
        // Concatenating a missing attachment gives the text "null", which the expected set relies
        // on.
        Async.waitFor("the sent files to go", () -> app().getFilesDir().list().length == 0);
        Set<String> sent = new HashSet<String>();
        for (ReportingService.Report report : StandInServers.REPORTING.getReports()) {
            if (report.key.equals("key-pending")) {
                sent.add(report.data + " " + report.attachment);
            }
        }
        assertEquals(Set.of("{\"left\":\"over\"} E/app: earlier crash", "{\"crash\":\"earlier\"} null"), sent);
    }

    @Test
    public void refusedOrFailedUploadLeavesTheFile() throws Exception {
        // Nothing listens on port 1, so the upload fails and the callback reports false.
        Config.setServiceUrl("http://127.0.0.1:1/");
        ReportFileStore store = new ReportFileStore("ss_", app().getFilesDir());
        File file = store.store("{\"a\":1}", null).getReportFile();
        AtomicReference<Boolean> uploaded = new AtomicReference<Boolean>();

        FileUploadTask task = new FileUploadTask(store, new ReportBuilder());
        task.setCallback((sent, ok) -> uploaded.set(ok));
        task.execute(file);

        Async.waitFor("the upload to end", () -> uploaded.get() != null);
        assertFalse(uploaded.get());
        assertEquals(List.of(file), store.getStoredFiles());
    }

    @Test
    public void serviceRefusesAReportWithNoDataPart() throws Exception {
        // upload returns the HTTP status: an empty data part is refused with 406, and a request
        // without a key is refused with 400.
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection)
                new java.net.URL(SERVICE + "api/log/multipart?key=k").openConnection();
        assertEquals(406, new ReportBuilder().upload(connection, ""));
        connection = (java.net.HttpURLConnection) new java.net.URL(SERVICE + "api/log/multipart").openConnection();
        assertEquals(400, new ReportBuilder().upload(connection, "{}"));
    }

    @Test
    public void emptyKeyIsRefused() {
        // The two-argument init rejects an empty key before doing anything else.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> Tumivut.init(app(), ""));
        assertEquals("Application key can not be null or empty", e.getMessage());
    }

    @Test
    public void logReportFeedbackUrlAndGsonHelpers() throws Exception {
        // createLogReport wraps the entry in an event named "Log" with type 5, and the message and
        // severity go under "log".
        JSONObject log = ReportBuilder.createLogReport(new LogEntry(0L, "network", "timed out", 3));
        assertEquals("Log", log.getString("name"));
        assertEquals(5, log.getInt("type"));
        assertEquals("timed out", log.getJSONObject("log").getString("message"));
        assertEquals(3, log.getJSONObject("log").getInt("severity"));

        Tumivut.init(app(), "key-feedback", properties("session.start.enabled", "false"));
        // The feedback URL is built from the service URL, the key given to init and a device id.
        assertTrue(Config.getFeedbackUrl().startsWith(SERVICE + "feedback/issues?key=key-feedback&deviceId="));

        // Fields missing from the JSON stay null.
        LogEntry entry = (LogEntry) JsonSupport.fromJson(new StringReader("{\"name\":\"n\",\"severity\":2}"), LogEntry.class);
        assertEquals("n", entry.getName());
        assertNull(entry.getMessage());
        @SuppressWarnings("unchecked")
        List<LogEntry> entries = (List<LogEntry>) JsonSupport.fromJson(new StringReader("[{\"message\":\"m\"}]"),
                new TypeToken<List<LogEntry>>() { }.getType());
        assertSame(LogEntry.class, entries.get(0).getClass());
        assertEquals("m", entries.get(0).getMessage());
    }
}
