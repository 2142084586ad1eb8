/*
 * Records the activity passed to runIntent in a static field that tests read back afterwards.
 */
package com.ixtero.aghani.halaturk;

import android.app.Activity;

/**
 * A non-Activity class that ActivityLauncher.launchByName runs by its runIntent(Activity).
 */
final class LaunchTarget {
    static Activity ran;

    void runIntent(Activity activity) {
        ran = activity;
    }
}
