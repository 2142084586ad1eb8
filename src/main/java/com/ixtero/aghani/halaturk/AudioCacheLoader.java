/*
 * Restores the saved audio cache on the worker thread by unmarshalling the file's bytes into a
 * Parcel and rebuilding the map through AudioCacheMap.CREATOR, then reports the outcome by
 * broadcast.
 */
package com.ixtero.aghani.halaturk;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;

/**
 * Reads an AudioCacheMap from a file written by AudioCacheSaver and broadcasts LOADED with it; a
 * file that doesn't exist yet gives a new empty map. A file that can't be read, or is damaged,
 * gives ERROR. Both broadcasts carry the file name.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixtero.aghani.halaturk.extra.FILENAME");
        Intent broadcastIntent = new Intent("com.ixtero.aghani.halaturk.AudioCacheLoader.broadcast.LOADED");
        File file = getFileStreamPath(fileName);
        try {
            AudioCacheMap cache = new AudioCacheMap();
            if (file.exists()) {
                // The buffer takes the whole file, and readFully throws an EOFException if fewer
                // bytes arrive, which ends in ERROR.
                byte[] data = new byte[(int) file.length()];
                DataInputStream in = new DataInputStream(openFileInput(fileName));
                try {
                    in.readFully(data);
                } finally {
                    in.close();
                }
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.unmarshall(data, 0, data.length);
                    // unmarshall leaves the read position at the end of the data, so it must be
                    // moved back to 0 before the map is read.
                    parcel.setDataPosition(0);
                    cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
                } finally {
                    // Recycling in finally returns the Parcel to its pool even when a damaged file
                    // makes the read throw.
                    parcel.recycle();
                }
            }
            broadcastIntent.putExtra("com.ixtero.aghani.halaturk.extra.AUDIO_CACHE", cache);
        } catch (Exception e) {
            // An IOException, or a RuntimeException from a damaged file.
            broadcastIntent.setAction("com.ixtero.aghani.halaturk.AudioCacheLoader.broadcast.ERROR");
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name goes on both outcomes so that a receiver can tell which request this
        // answers.
        broadcastIntent.putExtra("com.ixtero.aghani.halaturk.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }
}
