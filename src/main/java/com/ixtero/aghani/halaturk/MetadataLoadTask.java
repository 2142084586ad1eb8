/*
 * Reads the tags of an audio asset on a background thread and delivers them to a listener on the
 * main thread. doInBackground passes its first argument to extractMetadata. That method reads the
 * title, artist, album, year, duration and genre with MediaMetadataRetriever and builds an
 * AudioMetadata from them. A null descriptor or a failed read gives AudioMetadata.empty() instead.
 * Cancelling drops the listener, so no result reaches it afterwards.
 */
package com.ixtero.aghani.halaturk;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * AsyncTask to load metadata tags from an audio file's AssetFileDescriptor.
 */
public final class MetadataLoadTask extends AsyncTask implements TrackInfoTask {

    /**
     * Not final: it is set to null on cancel, and that null also guards onPostExecute.
     */
    private MetadataResultListener listener;

    public MetadataLoadTask(MetadataResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // Only the first descriptor is read; an argument that is not an AssetFileDescriptor fails
        // this cast.
        return extractMetadata((AssetFileDescriptor) params[0]);
    }

    @Override
    protected final void onCancelled() {
        this.listener = null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        AudioMetadata metadata = (AudioMetadata) result;
        // Checks both isCancelled and the listener, so a result that finishes after a cancel is
        // dropped.
        if (!isCancelled() && this.listener != null) {
            this.listener.onMetadataLoaded(metadata);
        }
    }

    private static AudioMetadata extractMetadata(AssetFileDescriptor... params) {
        if (params[0] != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                AssetFileDescriptor afd = params[0];
                // The offset and length limit reading to the asset's own region of the
                // descriptor's file.
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

                String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                // Artist falls back to the album artist when it has no value. Any tag here may be
                // null.
                if (artist == null) {
                    artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
                }
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);

                return new AudioMetadataBuilder()
                        .setTitle(title)
                        .setArtist(artist)
                        .setAlbum(album)
                        .setYear(year)
                        .setDuration(duration)
                        .setGenre(genre)
                        .build();
            } catch (IllegalArgumentException e) {
                // A failed read is logged and falls through to the empty result below.
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Runs on every path, including after the return above, so the retriever is
                    // released before the built result leaves the method.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached for a null descriptor or after a caught exception.
        return AudioMetadata.empty();
    }
}
