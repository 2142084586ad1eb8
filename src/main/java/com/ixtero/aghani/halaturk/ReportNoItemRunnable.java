/*
 * Holds the activity whose dialog it closes and on which the toast is shown.
 */
package com.ixtero.aghani.halaturk;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that there was no item to get Track info for.
 */
final class ReportNoItemRunnable implements Runnable {
    final Audio74269 audio;

    ReportNoItemRunnable(Audio74269 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // removeDialog, not dismissDialog, so the managed dialog is discarded and built again the
        // next time it is shown.
        audio.removeDialog(Audio74269.TRACK_INFO_PROGRESS_DIALOG);
        Toast.makeText(audio, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
}
