/*
 * Only the first path passed to execute is used.
 */
package com.ixtero.aghani.halaturk;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and hands the result to its
 * DeleteCallback on the main thread.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // File.delete also returns false for a file that no longer exists, so DeleteCallback
        // reports an error for it.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread, so DeleteCallback may update the service and broadcast
        // directly.
        callback.onDeleted(deleted);
    }
}
