/*
 * Turns AudioService broadcasts into updates of the Audio74269 screen: the play/pause buttons, the
 * seek bar and time, the blinking time, the track title, the share intent and the list. Each
 * action string picks one branch, and the state branch uses the enum name the service sent to pick
 * how the controls look. The fields it reads, such as seekBar, statusText and audioService, may be
 * null and are checked before use.
 */
package com.ixtero.aghani.halaturk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Registered in onStart for the player broadcasts. Every broadcast is ignored unless the service
 * is playing this activity's playlist.
 */
public class AudioServiceReceiver extends BroadcastReceiver {
  final Audio74269 activity;
  
  public AudioServiceReceiver(Audio74269 activity) {
    super();
    this.activity = activity;
  }
  
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if(this.activity.isServicePlayingPlaylist()) {
      if("com.ixtero.aghani.halaturk.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.ixtero.aghani.halaturk.extra.STATE");
        // The state extra is an enum name. A name that matches no PlayerState makes valueOf throw.
        switch(PlayerState.valueOf(state)) {
          case Preparing: {
            if(this.activity.audioService != null) {
              // Preparing follows the now-playing broadcast, so while bound this re-reads the same
              // title from the service.
              this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
            }
            this.activity.updatePlayPauseButtons(true);
            this.activity.stopBlinking();
            if(this.activity.seekBar != null) {
              // A new track starts from zero, so the seek bar and time are reset before the player
              // reports any position.
              this.activity.seekBar.setProgress(0);
            }
            this.activity.setCurrentTime("0:00");
            break;
          }
          case Stopped: {
            this.activity.resetProgress();
            this.activity.updatePlayPauseButtons(false);
            this.activity.stopBlinking();
            // On stop, the title is blanked unless it already shows the no_track placeholder.
            if(this.activity.statusText != null
                && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
              this.activity.setTrackTitle("");
            }
            break;
          }
          case Playing: {
            this.activity.refreshSeekBar();
            this.activity.updatePlayPauseButtons(true);
            this.activity.stopBlinking();
            break;
          }
          // While paused the current time blinks. Every other state stops the blink.
          case Paused: {
            this.activity.updatePlayPauseButtons(false);
            this.activity.startBlinking();
            break;
          }
          default:
            break;
        }

        // The list redraws after every state change.
        BaseAdapter adapter = ((BaseAdapter)this.activity.getListAdapter());
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if("com.ixtero.aghani.halaturk.broadcast.POSITION_CHANGED".equals(action)) {
        if(this.activity.seekBar != null) {
          // A missing position extra counts as 0. The service sends -1 when no track is prepared,
          // and that value goes to the bar and the formatter unchanged.
          int position = intent.getIntExtra("com.ixtero.aghani.halaturk.extra.SEEK_POSITION", 0);
          this.activity.seekBar.setProgress(position);
          this.activity.setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if("com.ixtero.aghani.halaturk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.ixtero.aghani.halaturk.extra.NOW_PLAYING_TEXT");
        // Empty text shows the no_track placeholder. A real text arriving while stopped is blanked
        // unless the title already shows that placeholder.
        if(text != null && text.length() != 0) {
          // Without a bound service the state is unknown here, so the text is shown as sent.
          if(this.activity.audioService != null && this.activity.audioService.getState() == PlayerState.Stopped
              && this.activity.statusText != null
              && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
            text = "";
          }
        }
        else {
          text = this.activity.getString(R.string.no_track);
        }

        this.activity.setTrackTitle(text);
      }
      else if("com.ixtero.aghani.halaturk.broadcast.TRACK_CHANGED".equals(action)) {
        // Only the share intent reacts to a new track; the title and state arrive in their own
        // broadcasts.
        this.activity.updateShareIntent();
      }
      else if("com.ixtero.aghani.halaturk.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.ixtero.aghani.halaturk.extra.ERROR_MESSAGE");
        // A missing message leaves the title as the Stopped broadcast left it, since playerFailed
        // stops before it sends ERROR.
        if(errorMessage != null) {
          this.activity.setTrackTitle(errorMessage);
        }
      }
    }
  }
}
