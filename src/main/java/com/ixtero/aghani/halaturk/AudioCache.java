/*
 * Interface for a per-URL store of download state: setters change one field of a URL's entry,
 * getters read it back, and the path helpers place downloads in one cache folder. A single
 * listener set with setListener hears of status changes.
 */
package com.ixtero.aghani.halaturk;

/**
 * The audio cache: per URL, the downloaded file's path, the resume position, the download status
 * and whether the file is on disk. AudioCacheMap holds it; AudioCacheService passes calls on to it.
 */
public interface AudioCache {
    void setListener(CacheListener listener);

    CacheItem getItem(String url);

    void setPosition(String url, int position);

    void setPosition(String url, int position, CacheStatus status);

    void setStatus(String url, CacheStatus status);

    void setFilePath(String url, String filePath);

    void setDownloaded(String url, boolean downloaded);

    /**
     * An entry can exist whose file isn't downloaded yet, so this differs from isCached.
     */
    boolean contains(String url);

    /**
     * True when the URL's file has been downloaded.
     */
    boolean isCached(String url);

    CacheStatus getStatus(String url);

    /**
     * The folder the downloaded files go to.
     */
    String getDirectory();

    /**
     * The URL's stored file path, or "" when there is none.
     */
    String getFilePath(String url);

    String getFileName(String url);

    /**
     * A new path in getDirectory() for the URL's download.
     */
    String createFilePath(String url);
}
