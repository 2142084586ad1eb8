/*
 * Applies AudioCacheLoader's results to an AudioCacheService by writing straight into its fields.
 * Each outcome is acted on only when its file name matches the service's loadCacheFile, so results
 * of an earlier request for another file are ignored. Every handled outcome ends by clearing
 * loading and loadCacheFile, which marks the service free for the next load.
 */
package com.ixtero.aghani.halaturk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver
{
    final AudioCacheService service;

    public AudioCacheLoaderReceiver(AudioCacheService service) { super();
        this.service = service; }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.ixtero.aghani.halaturk.AudioCacheLoader.broadcast.LOADED".equals(action))
        {
            String fileName = intent.getStringExtra("com.ixtero.aghani.halaturk.extra.FILENAME");
            if ((fileName != null) && (fileName.equals(this.service.loadCacheFile)))
            {
                this.service.currentCacheFile = fileName;
                // The loaded map replaces the service's cache outright, and currentCacheFile
                // records which file it came from.
                this.service.cache = ((AudioCacheMap)intent.getParcelableExtra("com.ixtero.aghani.halaturk.extra.AUDIO_CACHE"));
                // A load that was queued for this very file is done now, so it is cleared from
                // pending.
                if (fileName.equals(this.service.pendingCacheFile))
                {
                    this.service.pendingCacheFile = "";
                }
                // A map rebuilt from a Parcel has no listener, so one must be attached before
                // anything changes a status.
                this.service.cache.setListener(new CacheLoadListener( this));
                this.service.broadcastLoaded(fileName);
                // The flags are cleared only after the service's own broadcast goes out.
                this.service.loading = false;
                this.service.loadCacheFile = "";
            }
        }
        else if ("com.ixtero.aghani.halaturk.AudioCacheLoader.broadcast.CANCELLED".equals(action))
        {
            String fileName = intent.getStringExtra("com.ixtero.aghani.halaturk.extra.FILENAME");
            if ((fileName != null) && (fileName.equals(this.service.loadCacheFile)))
            {
                this.service.broadcastCancelled(fileName);
                this.service.loading = false;
                this.service.loadCacheFile = "";
            }
        }
        else if ("com.ixtero.aghani.halaturk.AudioCacheLoader.broadcast.ERROR".equals(action))
        {
            String fileName = intent.getStringExtra("com.ixtero.aghani.halaturk.extra.FILENAME");
            if ((fileName != null) && (fileName.equals(this.service.loadCacheFile)))
            {
                this.service.broadcastError();
                this.service.loading = false;
                this.service.loadCacheFile = "";
            }
        }
    }
}
