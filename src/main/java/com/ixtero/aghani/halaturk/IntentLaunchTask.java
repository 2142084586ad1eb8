/*
 * Wraps one startActivity call in a Runnable, so InterstitialAdController.show can hold it until
 * the ad closes, or the caller can run it at once.
 */
package com.ixtero.aghani.halaturk;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity from the given one; run at once or after the interstitial is dismissed.
 */
final class IntentLaunchTask implements Runnable {
    private final Activity activity;
    private final Intent intent;

    IntentLaunchTask(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Uses the activity captured at creation, even if it is no longer in front when the ad
        // closes.
        activity.startActivity(intent);
    }
}
