/*
 * Shared between the thread running HttpDownloader.download and whatever cancels that download.
 */
package com.ixtero.aghani.halaturk;

/**
 * The download FileDownloader is running: the URL, the downloader that reports its progress, and
 * the flag that stops HttpDownloader.download.
 */
final class DownloadTask {
    final FileDownloader downloader;
    final String url;
    /**
     * volatile, so a cancel set from another thread is seen by the copy loop at its next check.
     */
    volatile boolean cancelled;

    DownloadTask(FileDownloader downloader, String url) {
        this.downloader = downloader;
        this.url = url;
    }
}
