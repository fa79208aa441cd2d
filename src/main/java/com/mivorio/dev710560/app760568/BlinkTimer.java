/*
 * Schedules a self-reposting runnable on a main-looper Handler, so the tick always runs on the
 * main thread whichever thread calls start().
 */
package com.mivorio.dev710560.app760568;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(); the screens use it
 * to blink the elapsed time while paused.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    public BlinkTimer(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // Each run posts itself again, which keeps the loop going until removeCallbacks
                // drops the pending post.
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /**
     * A second start() restarts the loop rather than running two of them.
     */
    public void start() {
        handler.removeCallbacks(loop);
        // The first tick comes after half a second, not at once.
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
