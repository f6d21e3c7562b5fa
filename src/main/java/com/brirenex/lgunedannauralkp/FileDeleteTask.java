/*
 * Deletes each given path on an AsyncTask worker thread and hands one combined result to the
 * callback, which onPostExecute runs on the main thread.
 */
package com.brirenex.lgunedannauralkp;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files on a background thread and tells the callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        /** @param result true when every file was deleted */
        void onComplete(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean result = true;
        for (final String path : paths) {
            // The non-short-circuit &= still tries every path after a failure; one failed delete
            // makes the result false, and a call with no paths returns true.
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        callback.onComplete(result);
    }
}
