/*
 * Persists the audio cache on the worker thread by marshalling the map's Parcel form into a
 * private file of the app, so AudioCacheLoader can read the same bytes back.
 */
package com.ixtero.aghani.halaturk;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is given, in its Parcel form, to a file in the app's files folder,
 * then broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixtero.aghani.halaturk.extra.FILENAME");
        // The map arrives as a Parcelable extra, so the saver works on the copy carried by the
        // intent.
        AudioCacheMap cache = intent.getParcelableExtra("com.ixtero.aghani.halaturk.extra.AUDIO_CACHE");
        Intent broadcastIntent = new Intent("com.ixtero.aghani.halaturk.AudioCacheSaver.broadcast.SAVED");
        Parcel parcel = Parcel.obtain();
        try {
            cache.writeToParcel(parcel, 0);
            // MODE_PRIVATE replaces any earlier file of the same name.
            FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
            try {
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Only an IOException is turned into ERROR.
            broadcastIntent.setAction("com.ixtero.aghani.halaturk.AudioCacheSaver.broadcast.ERROR");
        } finally {
            // The Parcel is recycled whether or not the write worked.
            parcel.recycle();
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixtero.aghani.halaturk.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }
}
