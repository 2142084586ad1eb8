/*
 * The activity creates this receiver with itself and registers it for SetRingtoneService's
 * results. Every broadcast it receives returns at once, without reading the intent.
 */
package com.ixtero.aghani.halaturk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, and
 * unregistered in onStop. Neither broadcast changes the screen.
 */
public class SetRingtoneReceiver extends BroadcastReceiver {
  final Audio74269 activity;
  
  public SetRingtoneReceiver(Audio74269 activity) {
    super();
    this.activity = activity;
  }
  
  @Override
  public void onReceive(Context context, Intent intent) {
  }
}
