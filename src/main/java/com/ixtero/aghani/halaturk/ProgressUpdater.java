/*
 * Moves the seek bar and the time label to the service's current position, and reposts itself
 * every second while playback continues.
 */
package com.ixtero.aghani.halaturk;

final class ProgressUpdater implements Runnable {
    final Audio74269 audio;

    ProgressUpdater(Audio74269 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (this.audio.audioService != null) {
            if (this.audio.seekBar != null) {
                int position = this.audio.audioService.getCurrentPosition();
                // A position of -1 means there is no position: the bar is set to -1 and the label
                // to 0:00 instead of a formatted time.
                if (position != -1) {
                    this.audio.seekBar.setProgress(position);
                    this.audio.setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.audio.seekBar.setProgress(position);
                    this.audio.setCurrentTime("0:00");
                }

                // Continue updating if still playing
                if (this.audio.audioService.isPlaying()) {
                    // Reposts through audio.progressUpdater, so the chain stops when playback
                    // stops and needs another post to start again.
                    this.audio.seekBar.postDelayed(this.audio.progressUpdater, 1000L);
                }
            }
        }
    }
}
