/*
 * Bound-service callback that hands the playback service to Audio74269 and brings the activity and
 * the service into line. On connect it stores the service, sets serviceBound, refreshes the seek
 * bar and starts blinking when playback is paused. It then reconciles the playlists: an empty
 * service playlist takes the activity's, and a differing one replaces the activity's. On
 * disconnect only the flag is cleared.
 */
package com.ixtero.aghani.halaturk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service Connection for handling service lifecycle
 */
final class AudioServiceConnection implements ServiceConnection {
    final Audio74269 audio;

    AudioServiceConnection(Audio74269 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.audio.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.audio.serviceBound = true;
        this.audio.refreshSeekBar();

        if (this.audio.audioService.getPlayerState() == PlayerState.Paused) {
            this.audio.startBlinking();
        }

        if (this.audio.playlist != null && this.audio.audioService != null) {
            Playlist servicePlaylist = this.audio.audioService.getPlaylist();
            // A null or empty service playlist is filled from the activity's, then playback
            // reloads and the activity's current index is applied.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                this.audio.audioService.setPlaylist(this.audio.playlist);
                this.audio.audioService.reloadPlayback();
                this.audio.audioService.setCurrentIndex(this.audio.playlist.getCurrentIndex());
            } else if (this.audio.playlist.isDifferentFrom(servicePlaylist)) {
                this.audio.playlist = servicePlaylist;
                this.audio.audioService.reloadPlayback();
                this.audio.audioService.setCurrentIndex(this.audio.playlist.getCurrentIndex());
                PlaylistAdapter adapter = (PlaylistAdapter) this.audio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }

            if (this.audio.needsInitialScroll) {
                this.audio.refreshListAdapter(this.audio.getListView());
            }
        }
        // A menu built before the service was bound shares the app's name until now
        this.audio.updateShareIntent();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.audio.serviceBound = false;
    }
}
