/*
 * Rebuilds an AudioCacheMap from a Parcel through its Parcel constructor, and gives the array
 * factory Android requires of a creator.
 */
package com.ixtero.aghani.halaturk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads an AudioCacheMap back in the order AudioCacheMap.writeToParcel writes it.
 */
final class AudioCacheMapCreator implements Parcelable.Creator<AudioCacheMap> {
    @Override
    public AudioCacheMap createFromParcel(Parcel in) {
        return new AudioCacheMap(in);
    }

    @Override
    public AudioCacheMap[] newArray(int size) {
        return new AudioCacheMap[size];
    }
}
