/*
 * Entry point that sets up the crash-reporting library. Each init overload stores the app key and
 * initializes Config. The overload that takes a map then applies any given settings, and both
 * finish in installHandlers. That method chains a CrashHandler in front of the current default
 * handler, then handles session-start reports and uploads crash reports saved by earlier runs.
 */
package si.garratia.tumivut;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

import si.garratia.tumivut.beans.JsonSupport;
import si.garratia.tumivut.util.Config;
import si.garratia.tumivut.util.LogcatReader;
import si.garratia.tumivut.util.ReportBuilder;
import si.garratia.tumivut.util.store.ReportFileStore;

/**
 * Tumivut main interface.
 * 
 */
public class Tumivut {

	private static void installHandlers(Context ctx) {
		// The earlier default is kept so CrashHandler can pass each crash on to it.
		Thread.UncaughtExceptionHandler oldHandler = Thread
				.getDefaultUncaughtExceptionHandler();

		Thread.UncaughtExceptionHandler newHandler = new CrashHandler(
				oldHandler, new LogcatReader());
		Thread.setDefaultUncaughtExceptionHandler(newHandler);
		ReportFileStore fileStore = new ReportFileStore("ss_",
				ctx.getFilesDir());
		// When enabled, a new session-start report is saved with the "ss_" prefix; otherwise any
		// pending "ss_" files are uploaded instead.
		if (Config.isSessionStartEnabled()) {
			JSONObject report = ReportBuilder.createDefaultSessionStart();
			JsonSupport.saveReport(report, null, fileStore);
		} else {
			JsonSupport.uploadPending(fileStore);
		}
		// Crash files are uploaded on every init, whatever the session-start setting.
		JsonSupport.uploadPending(new ReportFileStore("crash_", ctx.getFilesDir()));

	}

	public static void init(Context ctx, String key) {
		Config.setAppKey(key);
		Config.init(ctx);
		installHandlers(ctx);
	}
	
	/**
	 * Only keys present in the map change a setting, and values are passed on as strings; a null
	 * map acts like the two-argument overload. Settings are applied before installHandlers, so
	 * "session.start.enabled" already decides what happens to the session-start report in this
	 * call.
	 */
	public static void init(Context ctx, String key, Map<String, String> properties) {
		
		Config.setAppKey(key);
		Config.init(ctx);
		
		if (properties != null) {
			
			if (properties.containsKey("service.url")) {
				Config.setServiceUrl(properties.get("service.url"));
			}
			if (properties.containsKey("memory.warning.enabled")) {
				Config.setMemoryWarningEnabled(properties.get("memory.warning.enabled"));
			}
			if (properties.containsKey("navigation.logging.enabled")) {
				Config.setNavigationLoggingEnabled(properties.get("navigation.logging.enabled"));
			}
			if (properties.containsKey("session.start.enabled")) {
				Config.setSessionStartEnabled(properties.get("session.start.enabled"));
			}
			if (properties.containsKey("appender.file.size")) {
				Config.setAppenderFileSize(properties.get("appender.file.size"));
			}
			if (properties.containsKey("appender.time.frame")) {
				Config.setAppenderTimeFrame(properties.get("appender.time.frame"));
			}
			if (properties.containsKey("uploader.time.interval")) {
				Config.setUploaderTimeInterval(properties.get("uploader.time.interval"));
			}
			if (properties.containsKey("logging.mode.enabled")) {
				Config.setDebugMode(properties.get("logging.mode.enabled"));
			}
		}
		installHandlers(ctx);
	}

}
