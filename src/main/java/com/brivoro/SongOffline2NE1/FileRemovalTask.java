/*
 * Deletes on the AsyncTask background thread and reports on the main thread. The &= keeps deleting
 * after a failure, so every path is tried, and an empty list of paths gives true.
 */
package com.brivoro.SongOffline2NE1;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread, then tells its callback whether all were deleted.
 */
public class FileRemovalTask extends AsyncTask<String, Void, Boolean> {

    public interface FileRemovalCallback {
        void onFileRemoved(boolean success);
    }

    private final FileRemovalCallback callback;

    public FileRemovalTask(FileRemovalCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // File.delete returns false for a missing file or a non-empty directory, and that
            // makes the whole result false.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onFileRemoved(success);
    }
}
