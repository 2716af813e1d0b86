/*
 * Deletes a batch of paths on a background thread and reports one combined success flag to the
 * listener on the main thread.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the listener, on the main thread, whether every one
 * of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteListener {
        void onResult(boolean success);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        // &= does not short-circuit, so every path is tried even after one fails; with no paths
        // the result stays true, and a path that does not exist counts as a failure because
        // File.delete returns false.
        for (String path : paths)
            success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onResult(success);
    }
}
