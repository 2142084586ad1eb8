/*
 * Lets the ad code walk its network chain: resetFallbackIndex restarts the chain, and
 * getNextFallbackNetwork tries the next network in a view.
 */
package com.ixtero.aghani.halaturk;

import android.app.Activity;
import android.view.View;

/**
 * Lets an ad network hand over to the next one in the fallback chain.
 */
public interface FallbackCallback {
    void resetFallbackIndex();

    void getNextFallbackNetwork(Activity activity, View rootView);
}
