/*
 * Deletes the given paths on a background thread and passes the outcome to the listener on the
 * main thread.
 */
package com.teldavel.kpp2020gas;

import android.os.AsyncTask;

import java.io.File;

// Deletes files off the main thread, then reports on it.
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface Listener {
        void onComplete(boolean success);
    }

    private final Listener listener;

    public FileDeleter(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        // &= keeps the loop going after a failure, so every path is tried; the result is true only
        // if each delete worked, and true when no paths are given.
        for(String path : paths)
            success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onComplete(success);
    }
}
