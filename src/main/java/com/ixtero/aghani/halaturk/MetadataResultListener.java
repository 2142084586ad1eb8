/*
 * RemoteTrackInfoLoader calls this on the main thread once the tags have been read.
 */
package com.ixtero.aghani.halaturk;

/**
 * Receives the tags a metadata task has read.
 */
interface MetadataResultListener {
    void onMetadataLoaded(AudioMetadata metadata);
}
