/*
 * Static helpers for FileDownloader's HTTP downloads. connect opens a GET request and rejects
 * error codes. isUnacceptableContentType lets the caller refuse a response by its type. download
 * streams the body into a file. Progress goes out through the task's downloader and cancellation
 * comes in through the task's flag, so one DownloadTask ties the copy loop to the rest of the
 * download.
 */
package com.ixtero.aghani.halaturk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP GET of a file for FileDownloader: connecting, checking the content type, and copying the
 * body to a file with progress reports and cancellation.
 */
final class HttpDownloader {
    private HttpDownloader() {
    }

    /**
     * Opens a GET connection, following redirects, and reads the response code. An error
     * response throws an IOException naming it.
     */
    static HttpURLConnection connect(String url, String acceptHeader, String userAgent,
                                     int connectTimeout, int readTimeout) throws IOException {
        // Redirects are followed through HttpURLConnection's default, which does not follow one
        // between http and https.
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // getResponseCode sends the request, so the timeouts and headers must be set above it.
        final int code = connection.getResponseCode();
        // For example, 404 or 500 throws, while 200 returns the open connection.
        if (code >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
        }
        return connection;
    }

    /**
     * True when the response's content type, without its parameters, is one of the types,
     * ignoring case.
     */
    static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<?> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            // A response with no content type is never unacceptable.
            return false;
        }
        // Parameters are cut off, e.g. "text/html; charset=utf-8" becomes "text/html", which then
        // matches "TEXT/HTML" in types.
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        for (Object type : types) {
            // Each entry is compared through String.valueOf, so types may hold any objects; a null
            // entry becomes the text "null".
            if (contentType.trim().equalsIgnoreCase(String.valueOf(type))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the response body to the file, creating its folder, and reports progress about every
     * 64 KB. Stops when the task is cancelled. A cancelled or failed download deletes the partial
     * file, so it is never taken for a finished one. The connection is always disconnected.
     */
    static void download(HttpURLConnection connection, File file, DownloadTask task) throws IOException {
        boolean complete = false;
        try {
            // -1 when the server sends no length; it reaches the progress report unchanged.
            long totalBytes = connection.getContentLength();
            File parent = file.getParentFile();
            if (parent != null) {
                // If the folder can't be made, the FileOutputStream below throws instead.
                parent.mkdirs();
            }
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    long bytes = 0;
                    long reported = 0;
                    int count;
                    // cancelled is checked before each read, so a cancel stops the copy within one
                    // 8192-byte buffer.
                    while (!task.cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        // With full 8192-byte reads the first report comes after 8 reads at 65536
                        // bytes and the next at 131072; shorter reads can push a report a little
                        // past each 64 KB mark.
                        if (bytes - reported >= 65536) {
                            reported = bytes;
                            task.downloader.broadcastProgress(task.url, bytes, totalBytes);
                        }
                    }
                    // A cancel that lands after the last read still counts as incomplete, so the
                    // file is deleted.
                    complete = !task.cancelled;
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } finally {
            // This also runs when an exception propagates, so a failed copy leaves no partial file
            // by the time the IOException reaches the caller.
            if (!complete) {
                file.delete();
            }
            // Disconnects on every path, including when opening the file or the stream threw.
            connection.disconnect();
        }
    }
}
