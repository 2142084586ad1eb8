/*
 * Every setter goes through obtain, so writing to an unknown URL creates its entry, while getItem
 * hands back CacheItem.empty() and never adds one. The Parcel layout is an entry count followed
 * by, per entry, the URL, file path, position, status name and downloaded flag as 0 or 1. The
 * listener is not part of the parcel, so a map read back has none until setListener is called.
 */
package com.ixtero.aghani.halaturk;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map from URL to CacheItem. Its Parcelable form is also the format of the
 * cache file that AudioCacheSaver writes and AudioCacheLoader reads.
 */
public final class AudioCacheMap implements AudioCache, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new AudioCacheMapCreator();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; an unknown status name makes
     * valueOf throw IllegalArgumentException.
     */
    AudioCacheMap(Parcel in) {
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            CacheItem item = new CacheItem();
            String url = in.readString();
            item.filePath = in.readString();
            item.position = in.readInt();
            item.status = CacheStatus.valueOf(in.readString());
            item.downloaded = in.readInt() != 0;
            // HashMap iteration order is not kept, which doesn't matter because entries are read
            // back into a HashMap keyed by URL.
            items.put(url, item);
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.filePath);
            out.writeInt(item.position);
            out.writeString(item.status.name());
            // The downloaded flag is written as an int, 1 for true and 0 for false.
            out.writeInt(item.downloaded ? 1 : 0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The URL's entry, created when absent.
     */
    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // A missing URL gets CacheItem.empty() without an entry being created, so every getter
        // built on this leaves the map unchanged.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setPosition(String url, int position) {
        obtain(url).position = position;
    }

    @Override
    public void setPosition(String url, int position, CacheStatus status) {
        // The status goes through setStatus, so the listener hears of it if it changed.
        setPosition(url, position);
        setStatus(url, status);
    }

    @Override
    public void setStatus(String url, CacheStatus status) {
        CacheItem item = obtain(url);
        // The listener is called only on a real change: setting DOWNLOADING twice notifies once.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(url, status);
            }
        }
    }

    @Override
    public void setFilePath(String url, String filePath) {
        obtain(url).filePath = filePath;
    }

    @Override
    public void setDownloaded(String url, boolean downloaded) {
        obtain(url).downloaded = downloaded;
    }

    @Override
    public boolean contains(String url) {
        return items.containsKey(url);
    }

    @Override
    public boolean isCached(String url) {
        return getItem(url).downloaded;
    }

    @Override
    public CacheStatus getStatus(String url) {
        return getItem(url).status;
    }

    @Override
    public String getDirectory() {
        // The folder is built from the external storage root every time; it is not created here.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ixtero.aghani.halaturk/cache/audio").getPath();
    }

    @Override
    public String getFilePath(String url) {
        return getItem(url).filePath;
    }

    @Override
    public String getFileName(String url) {
        // The last path segment of the stored file path.
        return new File(getFilePath(url)).getName();
    }

    /**
     * The file name guessed from the URL, prefixed with the URL's hash so that equal names from
     * different URLs don't collide.
     */
    @Override
    public String createFilePath(String url) {
        // For a URL ending in song.mp3 the name is the URL's hashCode in hex, an underscore and
        // song.mp3, so two URLs with the same last segment still get different files unless their
        // hashes collide.
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_"
                + URLUtil.guessFileName(url, null, null)).getPath();
    }
}
