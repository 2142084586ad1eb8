/*
 * Base class for one ad network in a fallback chain: subclasses report whether they can serve and
 * show an ad in a view, in a view group or on their own, while the manager drives the
 * package-private fields and lifecycle hooks.
 */
package com.ixtero.aghani.halaturk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad network in AdFallbackManager's chain. The manager sets owner and active when it picks
 * the network and passes the activity lifecycle on to it.
 */
public abstract class AdNetworkBase {
    /** The manager to ask for the next network. */
    FallbackCallback owner;
    /** Set while the network is the one picked to show. */
    boolean active;
    /** Set between the activity's pause and resume. */
    boolean paused;

    protected abstract boolean isAvailable();

    protected abstract boolean showIn(Activity activity, View adContainer);

    public abstract boolean showInGroup(Activity activity, ViewGroup adLayout, AdLoadCallback callback);

    public abstract boolean show(Activity activity);

    protected abstract int getContainerId();

    protected abstract int getLayoutId();

    void onActivityPause(Activity activity) {
        paused = true;
    }

    void onActivityResume(Activity activity) {
        paused = false;
    }

    /**
     * The network no longer shows and lets go of the manager.
     */
    void onActivityDestroy(Activity activity) {
        // Dropping both the flag and the manager reference leaves a destroyed activity's network
        // neither picked nor able to pass control on.
        active = false;
        owner = null;
    }
}
