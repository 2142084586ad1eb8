/*
 * The self-reposting step of ProgressTicker; the ticker's handler and interval set its thread and
 * its pace.
 */
package com.ixtero.aghani.halaturk;

/**
 * The tick of a ProgressTicker: runs the ticker's runnable, then posts itself again after the
 * interval while the ticker is running.
 */
final class ProgressTick implements Runnable {
    final ProgressTicker ticker;
    final Runnable runnable;

    ProgressTick(ProgressTicker ticker, Runnable runnable) {
        this.ticker = ticker;
        this.runnable = runnable;
    }

    @Override
    public final void run() {
        runnable.run();
        // running is read after the runnable, so clearing it, even from inside the runnable, ends
        // the loop without another post.
        if (ticker.running) {
            ticker.handler.postDelayed(this, ticker.interval);
        }
    }
}
