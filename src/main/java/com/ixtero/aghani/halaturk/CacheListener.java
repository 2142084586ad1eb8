/*
 * A single callback from the cache to whatever mirrors its statuses, such as CacheMapListener.
 */
package com.ixtero.aghani.halaturk;

/**
 * Told by AudioCacheMap whenever an entry's status changes.
 */
public interface CacheListener {
    void onStatusChanged(String url, CacheStatus status);
}
