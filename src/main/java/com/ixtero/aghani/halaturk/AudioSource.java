/*
 * Separates file audio from live streams; isLive is the only test the enum offers.
 */
package com.ixtero.aghani.halaturk;

/**
 * Where an AudioItem's audio comes from, as named in the Audio74269_track_types array: a file
 * (bundled or remote) or a live stream.
 */
public enum AudioSource {
    FILE,
    LIVE;

    public boolean isLive() {
        return this == LIVE;
    }
}
