package com.lorroto.suara.knalpot.motor;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute on a background thread and reports, on the main
 * thread, whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (listener != null) listener.onResult(deleted);
    }
}
