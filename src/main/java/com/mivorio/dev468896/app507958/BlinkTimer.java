package com.mivorio.dev468896.app507958;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread twice a second until stopped; the screens use it to make the
 * elapsed time blink while playback is paused.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            action.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable action) {
        this.action = action;
    }

    /** Starts blinking; a running timer starts over. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
