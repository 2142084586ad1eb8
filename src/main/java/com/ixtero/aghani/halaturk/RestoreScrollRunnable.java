/*
 * A one-shot runnable holding the activity and the track info dialog's scroll view.
 */
package com.ixtero.aghani.halaturk;

import android.widget.ScrollView;

/**
 * Restores the track info dialog's scroll location once the dialog has laid out its text.
 */
final class RestoreScrollRunnable implements Runnable {
    final Audio74269 audio;
    final ScrollView scroller;

    RestoreScrollRunnable(Audio74269 audio, ScrollView scroller) {
        this.audio = audio;
        this.scroller = scroller;
    }

    @Override
    public final void run() {
        // trackInfoScrollY is read when this runs, not when it is created, so the latest saved
        // value is used.
        scroller.scrollTo(0, audio.trackInfoScrollY);
    }
}
