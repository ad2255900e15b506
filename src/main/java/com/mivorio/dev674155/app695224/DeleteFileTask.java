/*
 * Only the first path given to execute is used.
 */
package com.mivorio.dev674155.app695224;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the UI thread and reports the outcome on it.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onComplete(boolean success);
    }

    private final Callback callback;

    public DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // File.delete gives false both when the file is missing and when it cannot be removed, so
        // false does not tell these two cases apart.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
