/*
 * Static hooks that each activity calls from its own lifecycle methods. Start, resume, pause, stop
 * and destroy go on to AdFallbackManager. onCreate starts loading the single shared interstitial,
 * and launch shows that ad, if loaded, before it runs an intent launch task. The flush, back press
 * and restart hooks do nothing.
 */
package com.ixtero.aghani.halaturk;

import android.app.Activity;

/**
 * Activity lifecycle hooks. They pass the lifecycle on to the fallback ad networks and place the
 * app's one interstitial in front of activity launches. No analytics service is bundled, so
 * nothing is recorded.
 */
final class LifecycleAnalytics {
    /**
     * There is one controller for the whole process, shared by every activity that calls these
     * hooks. An ad loaded from one activity's onCreate can therefore be shown by another
     * activity's launch.
     */
    private static final InterstitialAdController interstitialAds = new InterstitialAdController();

    static void flush() {
        // No analytics service is bundled, so there is nothing to flush.
    }

    /**
     * Shows a loaded interstitial before the launch; the controller runs the task once the ad is
     * dismissed. Without a loaded ad the task runs at once.
     */
    static void launch(Activity activity, IntentLaunchTask task) {
        // When show returns false, no ad was shown and the controller won't run the task, so it
        // must run here or the launch never happens.
        if (!interstitialAds.show(activity, task)) {
            task.run();
        }
    }

    static void onBackPressed(Activity activity) {
        // No analytics service is bundled, so the back press is not recorded.
    }

    static void onCreate(Activity activity) {
        // The application context, so the ad does not hold on to the activity.
        interstitialAds.load(activity.getApplicationContext());
    }

    static void onStart(Activity activity) {
        AdFallbackManager.onActivityStart();
    }

    static void onResume(Activity activity) {
        AdFallbackManager.onActivityResume(activity);
    }

    static void onPause(Activity activity) {
        AdFallbackManager.onActivityPause(activity);
    }

    static void onStop(Activity activity) {
        AdFallbackManager.onActivityStop();
    }

    static void onDestroy(Activity activity) {
        AdFallbackManager.onActivityDestroy(activity);
    }

    static void onRestart() {
        // No analytics service is bundled, so the restart is not recorded.
    }
}
