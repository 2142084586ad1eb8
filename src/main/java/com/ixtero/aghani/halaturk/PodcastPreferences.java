/*
 * A static helper that reads only the media source type, from the app's default shared
 * preferences.
 */
package com.ixtero.aghani.halaturk;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the media settings from the default shared preferences.
 */
final class PodcastPreferences {

    /**
     * The "media_source_type" setting, an enum name; STREAM when unset.
     */
    static MediaSourceType getMediaSourceType(Context context) {
        final String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("media_source_type", null);
        // A stored name that isn't a MediaSourceType constant makes valueOf throw
        // IllegalArgumentException.
        return name != null ? MediaSourceType.valueOf(name) : MediaSourceType.STREAM;
    }
}
