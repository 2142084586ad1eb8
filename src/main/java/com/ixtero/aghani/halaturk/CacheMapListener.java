/*
 * Links the cache to AudioCacheService: each status change an AudioCacheMap reports is passed with
 * its URL to broadcastStatusChange, which sends it out.
 */
package com.ixtero.aghani.halaturk;

/**
 * The cache listener AudioCacheService sets: broadcasts each status change.
 */
class CacheMapListener implements CacheListener {
    private final AudioCacheService service;

    CacheMapListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String url, CacheStatus status) {
        service.broadcastStatusChange(url, status);
    }
}
