/*
 * Opens the track info dialog for one item through the listener a finished tag load uses, passing
 * empty metadata in place of loaded tags.
 */
package com.ixtero.aghani.halaturk;

/**
 * Shows the track info dialog with no tags, for an asset that could not be opened.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio74269 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio74269 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        new TrackInfoResultListener(audio, item).onMetadataLoaded(AudioMetadata.empty());
    }
}
