/*
 * Runs one File.delete on an AsyncTask background thread and hands the boolean result to the
 * listener in onPostExecute, which AsyncTask runs on the main thread; only the first path passed
 * to execute is used.
 */
package com.renbebex.dev1;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path passed to execute off the main thread, then tells its listener on
 * the main thread whether the file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteListener
    {
        void onDeleteFinished(boolean success);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // delete returns false when nothing was removed, for example when the file is already
        // gone, and the listener gets that false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        listener.onDeleteFinished(success);
    }
}
