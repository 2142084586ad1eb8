/*
 * Cycles one InterstitialAd. load requests it, show displays it while holding back a launch and
 * pausing audio through holdAudio, and onAdDismissed runs the launch and starts the next load.
 * InterstitialAdListener drives these callbacks and clears currentAd, which is what lets load()
 * request again. The context saved by load() is reused for the reload after each dismissal.
 */
package com.ixtero.aghani.halaturk;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.InterstitialAd;

/**
 * Loads one interstitial at a time, shows it in front of a launch and runs the held launch when
 * the ad is dismissed.
 */
final class InterstitialAdController extends InterstitialHelperBase {
    /** The ad being loaded or waiting to be shown; the listener clears it on close or failure. */
    InterstitialAd currentAd;
    private Context context;
    private Runnable pendingTask;

    /**
     * Requests an ad unless one is already loading or loaded.
     */
    void load(Context context) {
        // Returns before touching context, so a call while an ad is held keeps the earlier
        // context.
        if (currentAd != null) {
            return;
        }
        this.context = context;
        currentAd = new InterstitialAd(context);
        currentAd.setAdListener(new InterstitialAdListener(this));
        currentAd.loadAd();
    }

    /**
     * Shows the loaded ad and holds the task until it is dismissed. Returns false, holding
     * nothing, when no ad is loaded.
     */
    boolean show(Activity activity, Runnable task) {
        if (currentAd == null || !currentAd.isLoaded()) {
            return false;
        }
        // A task held from an earlier show is replaced. A true result means the ad owns the
        // launch, so the caller must not run the task itself.
        pendingTask = task;
        // Audio is paused before the ad covers the screen, and the listener restarts it on close.
        holdAudio(activity);
        currentAd.show();
        return true;
    }

    /**
     * Runs the held task, then loads the ad for the next launch.
     */
    void onAdDismissed() {
        // The task is cleared before it runs, so a second dismissal cannot launch it twice.
        final Runnable task = pendingTask;
        pendingTask = null;
        if (task != null) {
            task.run();
        }
        // load() returns at once while currentAd is still set, so this reload depends on the
        // listener having cleared it.
        load(context);
    }

    void onAdLoadComplete() {
        // The ad waits in currentAd; show() checks isLoaded() at the next launch.
    }

    void onAdLoadFailed() {
        // The listener has cleared currentAd, so the next load() requests a new ad.
    }
}
