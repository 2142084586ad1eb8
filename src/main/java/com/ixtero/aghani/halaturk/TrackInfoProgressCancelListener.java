/*
 * Cancels the activity's running task with interruption, then clears both the task and the pending
 * item. The null check covers a cancel after TrackInfoResultListener has already cleared
 * activeTask.
 */
package com.ixtero.aghani.halaturk;

import android.content.DialogInterface;

/**
 * Stops getting Track info when the progress dialog is cancelled.
 */
final class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
    final Audio74269 audio;

    TrackInfoProgressCancelListener(Audio74269 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (audio.activeTask != null) {
            audio.activeTask.cancel(true);
            audio.activeTask = null;
        }
        audio.trackInfoItem = null;
    }
}
