/*
 * Listens to the activity's seek bar. Only the progress callback acts; the touch start and end
 * callbacks are ignored.
 */
package com.ixtero.aghani.halaturk;

import android.widget.SeekBar;

/**
 * Seeks the player when the user drags the seek bar, and shows the new time.
 */
final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio74269 audio;

    SeekBarListener(Audio74269 audio) {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set by the code, e.g. by ProgressUpdater, is not a seek.
        if (fromUser) {
            // Without a bound service the seek is dropped, but the time label still shows the
            // dragged position.
            if (audio.audioService != null) {
                audio.audioService.seekTo(progress);
            }
            // The same progress value goes to seekTo and to TimeFormatter, so both work in the
            // seek bar's units.
            audio.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        // Nothing to do
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // Nothing to do
    }
}
