/*
 * Keeps each report as a pair of UTF-8 files in one directory. The shared base name is the prefix,
 * the current milliseconds, "_" and a random UUID, so two reports stored in the same millisecond
 * still get distinct names. store writes the pair. getStoredFiles finds the report halves by the
 * prefix and ".json". getStoredReport rebuilds the logcat path from a listed file's name.
 */
package si.garratia.tumivut.util.store;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import si.garratia.tumivut.util.storage.ReportStore;
import si.garratia.tumivut.util.storage.StoredReport;

/**
 * Keeps reports as files named prefix + id + ".json" in dir, with the logcat beside each in
 * prefix + id + ".log".
 */
public class ReportFileStore implements ReportStore {
    private static final String REPORT_SUFFIX = ".json";
    private static final String LOGCAT_SUFFIX = ".log";

    private final String prefix;
    private final File dir;

    public ReportFileStore(String prefix, File dir) {
        this.prefix = prefix;
        this.dir = dir;
    }

    @Override
    public List<StoredReport> getPendingReports() {
        return new ArrayList<StoredReport>();
    }

    @Override
    public StoredReport store(String reportJson, String logcat) throws IOException {
        String name = prefix + System.currentTimeMillis() + "_" + UUID.randomUUID();
        File logcatFile = null;
        if (logcat != null) {
            logcatFile = new File(dir, name + LOGCAT_SUFFIX);
            // If this write throws, the report file is never created, which leaves at most a stray
            // ".log" file that getStoredFiles does not list.
            write(logcatFile, logcat);
        }
        // The report is written last, so a listed report never lacks its logcat.
        File reportFile = new File(dir, name + REPORT_SUFFIX);
        write(reportFile, reportJson);
        return new StoredReport(reportFile, logcatFile);
    }

    @Override
    public List<File> getStoredFiles() {
        List<File> files = new ArrayList<File>();
        // listFiles gives null when the directory is missing or cannot be read, and then the
        // result is an empty list.
        File[] all = dir.listFiles();
        if (all != null) {
            for (File file : all) {
                if (file.getName().startsWith(prefix) && file.getName().endsWith(REPORT_SUFFIX)) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    @Override
    public StoredReport getStoredReport(File reportFile) {
        String name = reportFile.getName();
        // Strips ".json" and appends ".log", so "rep_12_ab.json" becomes "rep_12_ab.log". The path
        // is built even when no log exists, because StoredReport.getLogcatFile returns null for a
        // missing file. A name shorter than ".json" would make substring throw.
        return new StoredReport(reportFile, new File(reportFile.getParentFile(),
                name.substring(0, name.length() - REPORT_SUFFIX.length()) + LOGCAT_SUFFIX));
    }

    private static void write(File file, String text) throws IOException {
        // Overwrites any existing file, and try-with-resources closes the stream even when the
        // write fails.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
