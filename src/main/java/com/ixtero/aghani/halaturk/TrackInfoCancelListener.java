/*
 * Routes a dialog cancel into the OK listener's onClick, so dismissing and clearing
 * showingTrackInfo happen in one place.
 */
package com.ixtero.aghani.halaturk;

import android.content.DialogInterface;

/**
 * Closes the track info dialog when it is cancelled, as its OK button does.
 */
final class TrackInfoCancelListener extends TrackInfoOkListener implements DialogInterface.OnCancelListener {

    TrackInfoCancelListener(Audio74269 audio) {
        super(audio);
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }
}
