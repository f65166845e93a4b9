package si.garratia.tumivut.util;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import si.garratia.tumivut.beans.JsonSupport;
import si.garratia.tumivut.util.storage.StoredReport;

/**
 * Uploads one stored report off the main thread and removes its files once the service has
 * accepted it (2xx). A failed upload leaves them for the next start.
 */
public class ReportUploadTask extends AsyncTask<StoredReport, Void, Boolean> {
    private final ReportBuilder builder;

    public ReportUploadTask(ReportBuilder builder) {
        this.builder = builder;
    }

    @Override
    protected Boolean doInBackground(StoredReport... reports) {
        return upload(builder, reports[0]);
    }

    static boolean upload(ReportBuilder builder, StoredReport report) {
        File reportFile = report.getReportFile();
        File logcatFile = report.getLogcatFile();
        try {
            String json = new String(Files.readAllBytes(reportFile.toPath()), StandardCharsets.UTF_8);
            HttpURLConnection connection = (HttpURLConnection) new URL(Config.getApiLogUrl()).openConnection();
            int result = logcatFile == null ? builder.upload(connection, json)
                    : builder.upload(connection, json, "logcat", "logcat", logcatFile.getPath(), "text/plain");
            if (result < 200 || result > 299) {
                JsonSupport.logError("TUMIVUT", "Report " + reportFile.getName() + " refused: " + result);
                return false;
            }
            reportFile.delete();
            if (logcatFile != null) {
                logcatFile.delete();
            }
            return true;
        } catch (IOException e) {
            // Also the case where another task has already sent and removed this report.
            JsonSupport.logError("TUMIVUT", "Report " + reportFile.getName() + " not sent: " + e.getMessage());
            return false;
        }
    }
}
