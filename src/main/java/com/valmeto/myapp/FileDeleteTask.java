package com.valmeto.myapp;

import android.os.AsyncTask;

import java.io.File;

// Deletes a file off the main thread and tells its callback on the main thread whether it went.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onResult(boolean status);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(final FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... pathNames) {
        return new File(pathNames[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean status) {
        callback.onResult(status);
    }
}
