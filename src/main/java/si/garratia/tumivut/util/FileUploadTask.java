/*
 * Loads the stored report for a given file from the store and uploads it on a background thread
 * with the shared upload routine. It then tells the callback on the main thread whether the upload
 * went through.
 */
package si.garratia.tumivut.util;

import android.os.AsyncTask;

import java.io.File;

import si.garratia.tumivut.util.storage.ReportStore;

/**
 * Uploads one report file of a store, with its logcat file when there is one.
 */
public class FileUploadTask extends AsyncTask<File, Void, Boolean> {

    public interface Callback {
        void onUploadFinished(File file, boolean uploaded);
    }

    private final ReportStore store;
    private final ReportBuilder builder;
    private Callback callback;
    private File file;

    public FileUploadTask(ReportStore store, ReportBuilder builder) {
        this.store = store;
        this.builder = builder;
    }

    /**
     * Set this before execute: onPostExecute reads it once the upload ends, and a null callback
     * drops the result.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(File... files) {
        file = files[0];
        return ReportUploadTask.upload(builder, store.getStoredReport(file));
    }

    @Override
    protected void onPostExecute(Boolean uploaded) {
        if (callback != null) {
            callback.onUploadFinished(file, uploaded);
        }
    }
}
