// Stand-in for the Google Mobile Ads SDK's InterstitialAd, which no registry here serves.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Full-screen ad. With no ad server, loadAd has a blank ad at once, and show, having nothing to
 * display, closes it at once.
 */
public class InterstitialAd {
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    /**
     * Loads the blank ad and reports it loaded.
     */
    public void loadAd() {
        loaded = true;
        // Reports the ad loaded synchronously, before loadAd returns; the SDK instead fetches an
        // ad over the network and calls back later.
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Shows the loaded ad once; it closes at once.
     */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        if (adListener != null) {
            adListener.onAdClosed();
        }
    }
}
