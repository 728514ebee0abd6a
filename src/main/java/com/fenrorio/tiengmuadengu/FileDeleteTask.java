/*
 * Deletes the given paths one by one on AsyncTask's background thread, then passes a single
 * success flag to the callback on the main thread.
 */
package com.fenrorio.tiengmuadengu;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all of them are gone.
 */
@SuppressWarnings("deprecation")
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface FileDeleteCallback {
        void onResult(boolean result);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // &= keeps false once any file remains, and a file that was already missing counts as
            // deleted. For example, one gone file and one that cannot be deleted give false. No
            // paths at all gives true.
            deleted &= file.delete() || !file.exists();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
