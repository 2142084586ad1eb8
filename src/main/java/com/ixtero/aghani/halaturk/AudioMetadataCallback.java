package com.ixtero.aghani.halaturk;

/**
 * Fills in the track info fields from the stream info and shows the track info dialog.
 */
final class AudioMetadataCallback implements AudioInfoListener {
    final Audio74269 audio;
    final AudioItem item;

    AudioMetadataCallback(Audio74269 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(StreamInfo info) {
        audio.removeDialog(Audio74269.TRACK_INFO_PROGRESS_DIALOG);
        audio.activeTask = null;
        String lineSeparator;
        // Null and the shared empty instance both count as no info. This is a reference
        // comparison, so any other instance takes the else branch.
        if (info == null || info == StreamInfo.empty()) {
            // No metadata available
            audio.trackInfoTitle = this.item.getTitle();
            audio.trackInfoShoutcast = "";
        } else {
            lineSeparator = System.getProperty("line.separator");
            String description = info.getDescription();
            // A non-empty description goes after a blank line, e.g. "Title", empty line,
            // "Description".
            if (description.length() > 0) {
                audio.trackInfoTitle = this.item.getTitle() + lineSeparator + lineSeparator + description;
            } else {
                audio.trackInfoTitle = this.item.getTitle();
            }
            
            // Any non-zero status shows as online; 0 shows as offline.
            String status = info.getStatus() != 0 ?
                    audio.getString(R.string.metadata_status_online) :
                    audio.getString(R.string.metadata_status_offline);
            
            // Five lines joined by the platform line separator: status, current/total listeners,
            // peak, max, bitrate.
            audio.trackInfoShoutcast = status + lineSeparator +
                    audio.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getTotalListeners()) + lineSeparator +
                    audio.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + lineSeparator +
                    audio.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + lineSeparator +
                    audio.getString(R.string.metadata_bitrate, info.getBitrate());
        }

        // Always cleared, so nothing from a previously shown track stays. The description is the
        // item's subtitle.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = this.item.getSubtitle();

        audio.trackInfoItem = null;
        // The flag is set before the track info dialog is shown. The progress dialog was removed at
        // the start.
        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;
        audio.showDialog(Audio74269.TRACK_INFO_DIALOG);
    }
}
