/*
 * A BroadcastReceiver whose onReceive takes no action on any broadcast it gets.
 */
package com.ixtero.aghani.halaturk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Holds its activity in the activity field.
 */
public class AudioCacheServiceReceiver
        extends BroadcastReceiver {
    Audio74269 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
