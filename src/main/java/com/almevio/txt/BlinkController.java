package com.almevio.txt;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread until stopped; the screens use it to blink the
 * elapsed time while paused.
 */
public class BlinkController {
    private static final long INTERVAL_MS = 500;

    private final Runnable tick;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starts the loop, or restarts it if it is running; there is never more than one. */
    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    /** Removes the pending tick; the tick does not run again until start. */
    public void stop() {
        handler.removeCallbacks(loop);
    }
}
