package com.renromex.buyuangstudio;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports to a DeleteCallback on the main thread. The
 * result is true when every given file is gone afterwards (one that was already missing counts
 * as gone), false when a path is empty or a file could not be deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean allDeleted = paths != null && paths.length > 0;
        if (paths != null) {
            for (String path : paths) {
                if (path == null || path.length() == 0) {
                    allDeleted = false;
                    continue;
                }
                File file = new File(path);
                if (file.exists() && !file.delete()) {
                    allDeleted = false;
                }
            }
        }
        return allDeleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (this.callback != null) {
            this.callback.onDeleteFinished(result != null && result);
        }
    }
}
