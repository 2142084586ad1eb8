/*
 * Background task that fetches a Shoutcast server's status page for a stream URL, parses it into a
 * StreamInfo and hands it to the listener on the main thread. The stream URL comes in as
 * params[0]. Any failure becomes StreamInfo.empty(), so onPostExecute always receives a non-null
 * result. Cancelling drops the listener, so no result reaches it afterwards.
 */
package com.ixtero.aghani.halaturk;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * AsyncTask to ask a live stream's Shoutcast server for its status (listeners, bitrate, song).
 */
final class StreamInfoLoader extends AsyncTask implements TrackInfoTask {

    /**
     * Nulled in onCancelled, so a cancelled task holds no listener and delivers nothing.
     */
    private AudioInfoListener listener;

    StreamInfoLoader(AudioInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        HttpURLConnection connection = null;
        try {
            // The status page is /7.html on the stream's own host and port.
            // The server sends the page only to clients that say they are a browser.
            connection = HttpDownloader.connect(new URL(new URL((String) params[0]), "/7.html")
                    .toString(), null, "Mozilla", 15000, 15000);
            byte[] buffer = new byte[4096];
            // Anything past the first 4096 bytes of the page is ignored.
            int length = TrackInfoParser.read(connection.getInputStream(), buffer);
            // "<html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
            // UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>"; the song title may hold commas.
            String[] values = new String(buffer, 0, length, "UTF-8")
                    .replaceAll("<[^>]*>", "").trim().split(",", 7);
            // Example: the text "3,1,10,100,25,128,Song, Live" gives 3 current listeners, bitrate
            // 128 and description "Song, Live". Fewer than seven fields or a non-number throws,
            // which the catch turns into the empty info.
            return new StreamInfo(Integer.parseInt(values[0]), Integer.parseInt(values[1]),
                    Integer.parseInt(values[2]), Integer.parseInt(values[3]),
                    Integer.parseInt(values[4]), Integer.parseInt(values[5]), values[6]);
        } catch (Exception e) {
            // A bad URL, a network or HTTP error, or a page that is not a status line.
            return StreamInfo.empty();
        } finally {
            if (connection != null) {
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
        if (!isCancelled() && this.listener != null) {
            this.listener.onInfoReceived((StreamInfo) result);
        }
    }
}
