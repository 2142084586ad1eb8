/*
 * Holds the one startup step: an explicit start request for AudioCacheService carrying the
 * AudioCache START action.
 */
package com.ixtero.aghani.halaturk;

import android.app.Activity;
import android.content.Intent;

/**
 * Work done once an activity is created.
 */
final class StartupTasks {

    /**
     * Starts AudioCacheService, so the cache lives on after the activity unbinds from it.
     */
    static void run(Activity activity) {
        activity.startService(new Intent("com.ixtero.aghani.halaturk.AudioCache.action.START",
                null, activity, AudioCacheService.class));
    }
}
