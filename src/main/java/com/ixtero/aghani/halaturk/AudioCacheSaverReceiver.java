/*
 * Applies AudioCacheSaver's outcomes to an AudioCacheService by writing its fields directly. An
 * outcome counts only when its file name matches saveCacheFile, so stale broadcasts are dropped.
 * SAVED, CANCELLED and ERROR each send the service's broadcast, clear saving and saveCacheFile,
 * and then start a load that was queued while the save ran, which keeps a save and a load of the
 * cache from overlapping.
 */
package com.ixtero.aghani.halaturk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver
{
    final AudioCacheService service;

    public AudioCacheSaverReceiver(AudioCacheService service) { super();
        this.service = service; }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.ixtero.aghani.halaturk.AudioCacheSaver.broadcast.SAVED".equals(action))
        {
            String fileName = intent.getStringExtra("com.ixtero.aghani.halaturk.extra.FILENAME");
            if ((fileName != null) && (fileName.equals(this.service.saveCacheFile)))
            {
                this.service.broadcastSaved(fileName);
                // saving is cleared before the queued load starts, so the service no longer counts
                // as saving when loadCache runs.
                this.service.saving = false;
                this.service.saveCacheFile = "";
                // A null or empty pendingCacheFile means no load was queued.
                if ((this.service.pendingCacheFile != null) && (this.service.pendingCacheFile.length() > 0))
                {
                    this.service.loadCache(this.service.pendingCacheFile);
                    // Pending is cleared after the load starts, so the next save outcome doesn't
                    // start it a second time.
                    this.service.pendingCacheFile = "";
                }
            }
        }
        else if ("com.ixtero.aghani.halaturk.AudioCacheSaver.broadcast.CANCELLED".equals(action))
        {
            String fileName = intent.getStringExtra("com.ixtero.aghani.halaturk.extra.FILENAME");
            if ((fileName != null) && (fileName.equals(this.service.saveCacheFile)))
            {
                this.service.broadcastCancelled(fileName);
                this.service.saving = false;
                this.service.saveCacheFile = "";
                if ((this.service.pendingCacheFile != null) && (this.service.pendingCacheFile.length() > 0))
                {
                    this.service.loadCache(this.service.pendingCacheFile);
                    this.service.pendingCacheFile = "";
                }
            }
        }
        else if ("com.ixtero.aghani.halaturk.AudioCacheSaver.broadcast.ERROR".equals(action))
        {
            String fileName = intent.getStringExtra("com.ixtero.aghani.halaturk.extra.FILENAME");
            if ((fileName != null) && (fileName.equals(this.service.saveCacheFile)))
            {
                this.service.broadcastError();
                this.service.saving = false;
                this.service.saveCacheFile = "";
                if ((this.service.pendingCacheFile != null) && (this.service.pendingCacheFile.length() > 0))
                {
                    this.service.loadCache(this.service.pendingCacheFile);
                    this.service.pendingCacheFile = "";
                }
            }
        }
    }
}
