/*
 * Gives activeTask one type on which cancel can be called.
 */
package com.ixtero.aghani.halaturk;

/**
 * A running task that gets Track info; AsyncTask.cancel(boolean) implements it.
 */
public interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
