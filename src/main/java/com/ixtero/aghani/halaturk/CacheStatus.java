/*
 * FileDownloaderReceiver sets DOWNLOADING through ERROR; DeleteCallback sets READY after a delete.
 */
package com.ixtero.aghani.halaturk;

/**
 * Download status of one cache entry.
 */
public enum CacheStatus {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
