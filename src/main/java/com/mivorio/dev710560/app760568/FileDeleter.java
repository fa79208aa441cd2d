/*
 * Runs File.delete() on an AsyncTask worker thread and gives the result to the listener on the
 * main thread.
 */
package com.mivorio.dev710560.app760568;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports whether it is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteListener listener;

    public FileDeleter(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... path) {
        // Gives false when the file is absent or cannot be deleted; only the first path is used.
        return new File(path[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleteResult(deleted);
    }
}
