/*
 * Adapts the three MediaPlayer callbacks to AudioService, which creates one instance and sets it
 * on every player it builds; each callback only calls the matching package-private service method.
 */
package com.ixtero.aghani.halaturk;

import android.media.MediaPlayer;

/**
 * Passes the MediaPlayer's prepared, completion and error events to its AudioService.
 */
final class AudioServicePlayerListener implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    final AudioService service;

    AudioServicePlayerListener(AudioService service) {
        this.service = service;
    }

    @Override
    public final void onPrepared(MediaPlayer player) {
        service.playerPrepared();
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        service.playerCompleted();
    }

    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        // The what and extra codes are dropped, so every player error shows the same
        // error_playback message.
        service.playerFailed(service.getString(R.string.error_playback));
        // Handled, so the player doesn't also report a completion.
        return true;
    }
}
