/*
 * Bound-service callback for the cache service of Audio74269. On connect it stores the service,
 * sets serviceStarted and loads the cache file. On disconnect it clears only the flag and leaves
 * the service reference in place.
 */
package com.ixtero.aghani.halaturk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Audio Cache Service Connection
 */
final class AudioCacheServiceConnection implements ServiceConnection {
    final Audio74269 audio;

    AudioCacheServiceConnection(Audio74269 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.audio.serviceStarted = true;
        this.audio.audioCacheService.loadCache("Audio74269_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.audio.serviceStarted = false;
    }
}
