/*
 * Deletes the given paths in the background and tells the optional callback, on the main thread,
 * whether none of them is left.
 */
package com.bribevia.starfmlanka;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A file already missing counts as deleted; every path is tried, and one failure makes
            // the result false.
            deleted &= !file.exists() || file.delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) callback.onDeleted(deleted);
    }
}
