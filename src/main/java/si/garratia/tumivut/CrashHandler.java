/*
 * Catches uncaught exceptions on any thread and saves a JSON crash report, with logcat output when
 * it can be read. The report goes to the app's files directory under the "crash_" prefix, and
 * Tumivut uploads those files at a later start. The handler that was the default before it still
 * gets each crash afterwards.
 */
package si.garratia.tumivut;

import android.content.Context;

import java.io.IOException;

import org.json.JSONObject;

import si.garratia.tumivut.beans.JsonSupport;
import si.garratia.tumivut.util.Config;
import si.garratia.tumivut.util.LogcatReader;
import si.garratia.tumivut.util.ReportBuilder;
import si.garratia.tumivut.util.store.ReportFileStore;

final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultHandler;
    private LogcatReader logcatReader;

    public CrashHandler(Thread.UncaughtExceptionHandler defaultHandler,
                        LogcatReader logcatReader) {
        this.defaultHandler = defaultHandler;
        this.logcatReader = logcatReader;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang
     * .Thread, java.lang.Throwable)
     */
    @Override
    public final void uncaughtException(Thread thread, Throwable th) {
        try {
        	JSONObject report = ReportBuilder.createCrashReport(thread, th);
        	String logcat = null;
            Context ctx = Config.getContext();
            // A failed logcat read is only logged; the report is still saved with a null logcat.
            try {
                logcat = logcatReader.read();
            } catch (IOException e) {
				JsonSupport.logError("TUMIVUT", "Error while retriving logcat : "
						+ e.getMessage());
            }
            JsonSupport.saveReport(report, logcat,
					new ReportFileStore("crash_", ctx.getFilesDir()));
        } finally {
            if (this.defaultHandler != null) {
                this.defaultHandler.uncaughtException(thread, th);
            }
        }
    }
}
