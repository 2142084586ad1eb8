/*
 * Carries the URL and path of a file being deleted through FileDeleteTask and back to
 * AudioCacheService, which it then updates.
 */
package com.ixtero.aghani.halaturk;

/**
 * Finishes AudioCacheService.deleteCached once FileDeleteTask has run: a deleted file leaves its
 * entry not downloaded and READY, and DELETED is broadcast; a file that couldn't be deleted stays
 * cached and ERROR is broadcast.
 */
final class DeleteCallback {
    private final AudioCacheService service;
    private final String url;
    private final String filePath;

    DeleteCallback(AudioCacheService service, String url, String filePath) {
        this.service = service;
        this.url = url;
        this.filePath = filePath;
    }

    void onDeleted(boolean deleted) {
        if (deleted) {
            // The flag is cleared before the status changes, so the entry never reads READY while
            // still marked downloaded.
            service.setDownloaded(url, false);
            service.setStatus(url, CacheStatus.READY);
            service.broadcastDeleted(url, filePath);
        } else {
            // The entry is left as it was; only the error broadcast reports the failure.
            service.broadcastError(url, service.getString(R.string.error_deleting_file));
        }
    }
}
