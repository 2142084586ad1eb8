/*
 * Called with loaded or empty metadata, it removes the progress dialog, clears the running task,
 * copies the tags and the item's text into the activity's trackInfo fields, and opens the dialog.
 */
package com.ixtero.aghani.halaturk;

/**
 * Fills in the track info fields from a file's tags and shows the track info dialog.
 */
final class TrackInfoResultListener implements MetadataResultListener {
    final Audio74269 audio;
    final AudioItem item;

    TrackInfoResultListener(Audio74269 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(AudioMetadata metadata) {
        audio.removeDialog(Audio74269.TRACK_INFO_PROGRESS_DIALOG);
        audio.activeTask = null;
        // A file without a title tag shows the item's own title.
        String title = metadata.getTitle();
        audio.trackInfoTitle = title.length() > 0 ? title : this.item.getTitle();
        audio.trackInfoArtist = metadata.getArtist();
        audio.trackInfoAlbum = metadata.getAlbum();
        audio.trackInfoYear = metadata.getYear();
        // A file has no Shoutcast line, and the item's subtitle serves as the description.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.getSubtitle();
        audio.trackInfoItem = null;
        // Each newly opened dialog starts scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio74269.TRACK_INFO_DIALOG);
    }
}
