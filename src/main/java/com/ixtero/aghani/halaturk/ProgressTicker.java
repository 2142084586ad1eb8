/*
 * Holds the shared state that ProgressTick reads on every tick: the handler, the running flag and
 * the interval.
 */
package com.ixtero.aghani.halaturk;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every interval on the main thread while running is set. The owner posts tick
 * and sets running to start it, and removes tick and clears running to stop it.
 */
final class ProgressTicker {
    /**
     * Bound to the main looper, so the runnable may touch views whichever thread creates the
     * ticker.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable tick;
    boolean running;
    /**
     * The delay in milliseconds, as postDelayed takes it. A change applies at the next repost.
     */
    long interval = 500L;

    ProgressTicker(Runnable runnable) {
        tick = new ProgressTick(this, runnable);
    }
}
