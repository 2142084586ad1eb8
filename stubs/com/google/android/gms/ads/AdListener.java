// Stand-in for the Google Mobile Ads SDK's AdListener, which no registry here serves.
package com.google.android.gms.ads;

/**
 * Receives an ad's events; every callback does nothing unless overridden.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
