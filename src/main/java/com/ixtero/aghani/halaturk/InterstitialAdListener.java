/*
 * Forwards the interstitial ad's events to its controller and, when the ad closes, resumes audio
 * that was waiting on it.
 */
package com.ixtero.aghani.halaturk;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdListener;

final class InterstitialAdListener extends AdListener {
    final InterstitialAdController owner;

    InterstitialAdListener(InterstitialAdController controller) {
        owner = controller;
    }

    @Override
    public final void onAdClosed() {
        owner.currentAd = null;
        Context savedContext = InterstitialHelperBase.appContext;
        // Playback resumes only if a context was saved and playPending is set; the saved state is
        // restored first.
        if (savedContext != null && InterstitialHelperBase.playPending) {
            InterstitialHelperBase.restoreState(savedContext);
            AudioItem restored = InterstitialHelperBase.pendingItem;
            if (restored != null) {
                // Asks AudioService to play the pending item if it is paused, then clears the item
                // so it is not sent twice. With no item, the paused flag is cleared instead.
                Intent serviceIntent = new Intent("com.ixtero.aghani.halaturk.audio.action.PLAY_IF_PAUSED", null, savedContext, AudioService.class);
                serviceIntent.putExtra("com.ixtero.aghani.halaturk.extra.AUDIO_ITEM", restored);
                savedContext.startService(serviceIntent);
                InterstitialHelperBase.pendingItem = null;
            } else {
                InterstitialHelperBase.audioPaused = false;
            }
        }
        // Cleared on every close, whether or not playback resumed.
        InterstitialHelperBase.appContext = null;
        owner.onAdDismissed();
    }

    @Override
    public final void onAdFailedToLoad(int errorCode) {
        // Both load outcomes report completion; a failure also drops the ad before onAdLoadFailed
        // is called.
        owner.onAdLoadComplete();
        owner.currentAd = null;
        owner.onAdLoadFailed();
    }

    @Override
    public final void onAdLoaded() {
        owner.onAdLoadComplete();
    }
}
