/*
 * Subclasses fetch in doInBackground from a parameter of type P and return a TrackInfo; this base
 * class only hands that result to the listener.
 */
package com.mivorio.dev710560.app760568;

import android.os.AsyncTask;

/**
 * The common base of the track-info tasks, so that one field can cancel whichever runs. The
 * listener gets the result on the main thread, or null when the fetch failed.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {

    public interface Listener {
        void onTrackInfo(TrackInfo info);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        // AsyncTask skips onPostExecute for a cancelled task, so a cancelled fetch reports nothing
        // to the listener.
        listener.onTrackInfo(result);
    }
}
