/*
 * Immutable value holding the numbers and song text parsed from a Shoutcast status line, built by
 * StreamInfoLoader and handed to its listener. A failed load gives the single EMPTY instance
 * rather than null, so receivers tell "no info" apart from a real reading by identity, not by
 * field values.
 */
package com.ixtero.aghani.halaturk;

/**
 * The status a Shoutcast server reports for a live stream.
 */
final class StreamInfo {
    /**
     * All zeros and an empty description, which a real offline stream with no listeners could also
     * report, so only the reference sets it apart.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int totalListeners;
    private final int bitrate;
    private final String description;

    /**
     * The arguments come in the order of the server's status line.
     */
    StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int totalListeners, int bitrate, String description) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.totalListeners = totalListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    /**
     * The shared instance that stands for no info; callers compare it by reference.
     */
    static StreamInfo empty() {
        return EMPTY;
    }

    String getDescription() {
        return description;
    }

    /**
     * 0 when the stream is offline.
     */
    int getStatus() {
        return status;
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    int getTotalListeners() {
        return totalListeners;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    int getBitrate() {
        return bitrate;
    }
}
