// Stand-in: the never-available body shared by the ad network stand-ins in this folder, whose
// ad SDKs no registry here serves.
package com.ixtero.aghani.halaturk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Ad network that is never available. Every show call returns false, and both the container id
 * and the layout id are 0.
 */
public abstract class UnavailableAdNetwork extends AdNetworkBase {
    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    protected final boolean showIn(Activity activity, View adContainer) {
        return false;
    }

    @Override
    public final boolean showInGroup(Activity activity, ViewGroup adLayout, AdLoadCallback callback) {
        return false;
    }

    @Override
    public final boolean show(Activity activity) {
        return false;
    }

    @Override
    protected final int getContainerId() {
        return 0;
    }

    @Override
    protected final int getLayoutId() {
        return 0;
    }
}
