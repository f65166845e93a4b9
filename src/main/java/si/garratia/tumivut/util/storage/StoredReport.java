package si.garratia.tumivut.util.storage;

import java.io.File;

/**
 * A stored report: its JSON file and, when the report has one, its logcat file.
 */
public class StoredReport {
    private final File reportFile;
    private final File logcatFile;

    public StoredReport(File reportFile, File logcatFile) {
        this.reportFile = reportFile;
        this.logcatFile = logcatFile;
    }

    public File getReportFile() {
        return reportFile;
    }

    /**
     * Null when the report has no logcat.
     */
    public File getLogcatFile() {
        return logcatFile != null && logcatFile.exists() ? logcatFile : null;
    }
}
