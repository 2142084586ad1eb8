/*
 * Builds an AlertDialog titled with the app name and returns it without showing it; the OK button
 * has no listener, so it only dismisses.
 */
package com.ixtero.aghani.halaturk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Creates the default dialog: the app name and an OK button.
 */
final class DialogFactory {

    static Dialog create(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
