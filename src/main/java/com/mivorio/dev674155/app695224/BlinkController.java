/*
 * Repeats a runnable on the main thread at a fixed interval: start schedules a loop that reposts
 * itself, and stop removes it.
 */
package com.mivorio.dev674155.app695224;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the tick on the UI thread every BLINK_INTERVAL_MS between start() and stop().
 * Starting again while running restarts the cycle rather than adding a second one.
 */
public class BlinkController {

    static final long BLINK_INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The repost comes after the tick has run, so ticks are 500 ms apart plus the tick's
            // own run time.
            handler.postDelayed(this, BLINK_INTERVAL_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        handler.removeCallbacks(loop);
        // The first tick comes one interval after start, not at once.
        handler.postDelayed(loop, BLINK_INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
