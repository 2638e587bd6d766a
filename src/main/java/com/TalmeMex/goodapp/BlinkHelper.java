/*
 * Calls a Runnable supplied by the caller on the main thread every 500 ms, the first time one
 * interval after start() and then until stop().
 */
package com.TalmeMex.goodapp;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main looper every 500 ms from start() until stop().
 */
public class BlinkHelper {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // A run that was already dequeued when stop() was called sees running as false and
            // neither ticks nor reposts.
            if (!running)
                return;
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkHelper(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Repeated start() calls do not add a second loop.
        if (running)
            return;
        running = true;
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
