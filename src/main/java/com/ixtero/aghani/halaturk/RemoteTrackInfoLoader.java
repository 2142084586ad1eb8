/*
 * Runs as an AsyncTask. doInBackground connects to the URL given as the first parameter, parses
 * the tag with TrackInfoParser and builds AudioMetadata from it. onPostExecute then runs on the
 * main thread and hands the result to the listener unless the task was cancelled.
 */
package com.ixtero.aghani.halaturk;

import android.os.AsyncTask;

import java.net.HttpURLConnection;

/**
 * AsyncTask to load the tags of a remote MP3 file from the ID3v2 tag at its start.
 */
final class RemoteTrackInfoLoader extends AsyncTask implements TrackInfoTask {

    /**
     * Nulled in onCancelled, so a cancelled task holds no listener and delivers nothing.
     */
    private MetadataResultListener listener;

    RemoteTrackInfoLoader(MetadataResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        HttpURLConnection connection = null;
        try {
            connection = HttpDownloader.connect((String) params[0], null, null, 15000, 15000);
            // Only the tag is read; the connection is closed before the audio data.
            ParsedTrackInfo info = new TrackInfoParser().parse(connection.getInputStream());
            // Only the title, artist, album and genre are copied into the metadata.
            return new AudioMetadataBuilder()
                    .setTitle(info.title)
                    .setArtist(info.artist)
                    .setAlbum(info.album)
                    .setGenre(info.genre)
                    .build();
        } catch (Exception e) {
            // A bad URL, a network or HTTP error, or a broken tag.
            return AudioMetadata.empty();
        } finally {
            if (connection != null) {
                // Runs on success and on failure, so the connection is released either way.
                connection.disconnect();
            }
        }
    }

    @Override
    protected final void onCancelled() {
        this.listener = null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Any failure in doInBackground still reaches the listener, as AudioMetadata.empty().
        if (!isCancelled() && this.listener != null) {
            this.listener.onMetadataLoaded((AudioMetadata) result);
        }
    }
}
