/*
 * Turns FileDownloader's broadcasts into AudioCacheService cache updates and the service's own
 * broadcasts. Each branch reads the source URL and drops it when it is null, empty or not held by
 * the cache. Otherwise it records the new status. DOWNLOADING, DOWNLOADED and ERROR are then
 * passed on as service broadcasts, and CANCELLED is not.
 */
package com.ixtero.aghani.halaturk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver
{
    final AudioCacheService service;

    public FileDownloaderReceiver(AudioCacheService service) { super();
        this.service = service; }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.ixtero.aghani.halaturk.FileDownloader.broadcast.DOWNLOADING".equals(action))
        {
            String url = intent.getStringExtra("com.ixtero.aghani.halaturk.extra.FROM_URI");
            // A URL the cache doesn't hold is dropped with no status change and no broadcast.
            if ((url != null) && (url.length() > 0) && (this.service.cache.contains(url)))
            {
                String filePath = intent.getStringExtra("com.ixtero.aghani.halaturk.extra.TO_PATH");
                this.service.cache.setStatus(url, CacheStatus.DOWNLOADING);
                this.service.broadcastDownloading(url, filePath);
            }
        }
        if ("com.ixtero.aghani.halaturk.FileDownloader.broadcast.DOWNLOADED".equals(action))
        {
            String url = intent.getStringExtra("com.ixtero.aghani.halaturk.extra.FROM_URI");
            if ((url != null) && (url.length() > 0) && (this.service.cache.contains(url)))
            {
                String filePath = intent.getStringExtra("com.ixtero.aghani.halaturk.extra.TO_PATH");
                // The downloaded flag is set before the status, so the entry already reads as
                // downloaded when DOWNLOADED is recorded.
                this.service.cache.setDownloaded(url, true);
                this.service.cache.setStatus(url, CacheStatus.DOWNLOADED);
                // AUTOPLAY defaults to false and is handed on unchanged with the service's
                // DOWNLOADED broadcast.
                boolean autoPlay = intent.getBooleanExtra("com.ixtero.aghani.halaturk.extra.AUTOPLAY", false);
                this.service.broadcastDownloaded(url, filePath, autoPlay);
            }
        }
        else if ("com.ixtero.aghani.halaturk.FileDownloader.broadcast.CANCELLED".equals(action))
        {
            String url = intent.getStringExtra("com.ixtero.aghani.halaturk.extra.FROM_URI");
            if ((url != null) && (url.length() > 0) && (this.service.cache.contains(url)))
            {
                // A cancel only records the status; no service broadcast of its own follows here.
                this.service.cache.setStatus(url, CacheStatus.CANCELLED);
            }
        }
        else if ("com.ixtero.aghani.halaturk.FileDownloader.broadcast.ERROR".equals(action))
        {
            String url = intent.getStringExtra("com.ixtero.aghani.halaturk.extra.FROM_URI");
            if ((url != null) && (url.length() > 0) && (this.service.cache.contains(url)))
            {
                this.service.cache.setStatus(url, CacheStatus.ERROR);
                String error = intent.getStringExtra("com.ixtero.aghani.halaturk.extra.ERROR_MESSAGE");
                // A missing or empty message falls back to the argument-less broadcastError.
                if ((error != null) && (error.length() > 0))
                    this.service.broadcastError(error);
                else
                    this.service.broadcastError();
            }
        }
    }
}
