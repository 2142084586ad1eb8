/*
 * A per-URL record with package-private fields that AudioCacheMap writes and the rest of the code
 * reads through getters.
 */
package com.ixtero.aghani.halaturk;

/**
 * One entry of AudioCacheMap: the downloaded file's path, the playback resume position, the
 * download status and whether the file has been downloaded. AudioCacheMap alone changes it.
 */
public final class CacheItem {
    /**
     * One shared instance: every URL without an entry gets it, reading as an empty path, position
     * 0, status NONE and not downloaded.
     */
    private static final CacheItem EMPTY = new CacheItem();

    String filePath = "";
    int position;
    CacheStatus status = CacheStatus.NONE;
    boolean downloaded;

    /**
     * The shared item returned for a URL that has no entry; it is never changed.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getPosition() {
        return position;
    }

    public CacheStatus getStatus() {
        return status;
    }

    public boolean isDownloaded() {
        return downloaded;
    }
}
