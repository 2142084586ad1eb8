/*
 * Rebuilds an AudioItem by reading seven strings in writeToParcel's order; an unknown source name
 * makes valueOf throw IllegalArgumentException.
 */
package com.ixtero.aghani.halaturk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads an AudioItem back in the order AudioItem.writeToParcel writes it.
 */
final class AudioItemCreator implements Parcelable.Creator<AudioItem> {
    @Override
    public AudioItem createFromParcel(Parcel in) {
        return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), AudioSource.valueOf(in.readString()));
    }

    @Override
    public AudioItem[] newArray(int size) {
        return new AudioItem[size];
    }
}
