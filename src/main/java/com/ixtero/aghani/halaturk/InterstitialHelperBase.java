/*
 * Static state for the interstitial helpers, written by holdAudio before an ad shows and read by
 * InterstitialAdListener after it closes. With one set of fields, only one held ad at a time is
 * tracked.
 */
package com.ixtero.aghani.halaturk;

import android.content.Context;
import android.content.Intent;

/**
 * Holds the audio while an interstitial shows. InterstitialAdListener reads these fields when the
 * ad closes and restarts the held item.
 */
abstract class InterstitialHelperBase {
    /** The application context saved before the ad shows; cleared on every close. */
    static Context appContext;
    /** Set when the ad paused playing audio that the close should restart. */
    static boolean playPending;
    /** The item that was playing when the ad paused it. */
    static AudioItem pendingItem;
    /** Set when the ad paused the audio; cleared when the close finds no item to restart. */
    static boolean audioPaused;

    /**
     * Saves the application context and, if AudioService is playing, remembers its item and
     * pauses it.
     */
    static void holdAudio(Context context) {
        // The application context is kept so the later restart does not depend on the activity
        // that showed the ad.
        appContext = context.getApplicationContext();
        final AudioService service = AudioService.running;
        // Both flags get the same value. With no running service both become false, and
        // pendingItem keeps whatever value it had before.
        playPending = audioPaused = service != null && service.isPlaying();
        if (playPending) {
            pendingItem = service.getCurrentItem();
            // The pause goes through onStartCommand like any other command, and it only pauses if
            // the service is still Playing when the intent arrives.
            appContext.startService(
                    new Intent(service.getPauseAction(), null, appContext, AudioService.class));
        }
    }

    /**
     * Undoes the hold's pending flag before the listener restarts the item, so a later close
     * does not play it again. The listener itself sends the play command and clears the item.
     */
    static void restoreState(Context context) {
        // Only playPending is cleared; audioPaused and pendingItem stay for the listener to read.
        playPending = false;
    }
}
