package si.garratia.tumivut.util.storage;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Where reports wait until the reporting service has accepted them.
 */
public interface ReportStore {

    /**
     * Reports waiting for an upload task; the caller may add to the list.
     */
    List<StoredReport> getPendingReports();

    StoredReport store(String reportJson, String logcat) throws IOException;

    /**
     * Report files on disk, left from this or an earlier run.
     */
    List<File> getStoredFiles();

    /**
     * The stored report of one of the files that getStoredFiles lists.
     */
    StoredReport getStoredReport(File reportFile);
}
