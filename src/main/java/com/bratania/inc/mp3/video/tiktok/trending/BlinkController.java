/*
 * Repeats a callback on the main thread at a fixed period between start() and stop() by letting
 * one Runnable post itself again after each run; the running flag keeps a second start() from
 * queuing a second chain.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop(); the audio screens
 * blink their time label with it while playback is paused. start() while running and stop() while
 * stopped do nothing.
 */
public class BlinkController {

    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposting only after tick returns keeps the chain alive until stop() removes the
            // pending post; if tick throws, nothing is reposted.
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first tick fires one period after start(), not at once.
            handler.postDelayed(loop, PERIOD_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
