/*
 * Each run shows or hides the current time view according to audio.blinkVisible and then flips
 * that flag, so repeated runs make the view blink. It does not reschedule itself.
 */
package com.ixtero.aghani.halaturk;

import android.view.View;

/**
 * Toggles the visibility of the current time view to make it blink.
 */
final class BlinkRunnable implements Runnable {
    final Audio74269 audio;

    BlinkRunnable(Audio74269 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // With no view, the flag is left as it is.
        if (this.audio.currentTimeView != null) {
            if (this.audio.blinkVisible) {
                this.audio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.audio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            this.audio.blinkVisible = !this.audio.blinkVisible;
        }
    }
}
