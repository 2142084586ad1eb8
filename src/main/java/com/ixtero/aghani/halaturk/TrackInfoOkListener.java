/*
 * Button listener shared with TrackInfoCancelListener; it ignores which button fired.
 */
package com.ixtero.aghani.halaturk;

import android.content.DialogInterface;

/**
 * Closes the track info dialog when its OK button is pressed.
 */
class TrackInfoOkListener implements DialogInterface.OnClickListener {
    final Audio74269 audio;

    TrackInfoOkListener(Audio74269 audio) {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Resets the flag TrackInfoResultListener sets to true when it opens the dialog.
        audio.showingTrackInfo = false;
    }
}
