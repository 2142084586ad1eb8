/*
 * A fluent builder: each setter records a value and returns this. build makes the Playlist and
 * then applies the modes, current index and player state to it. loadFrom can be called before
 * build to take the saved current track and player state in place of the defaults.
 */
package com.ixtero.aghani.halaturk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Builds a Playlist from its source, modes and owner. loadFrom reads back the current track and
 * player state that Audio74269.savePlaybackState stores in the activity's own preferences.
 */
public final class PlaylistBuilder {
    private String source;
    private String ownerClass;
    /**
     * These defaults match a fresh Playlist's own, so unset values leave a built playlist as the
     * constructor made it.
     */
    private PlaylistUpdatePolicy updatePolicy = PlaylistUpdatePolicy.AUTOMATIC;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * -1 means no current track, the same value Playlist uses.
     */
    private int currentTrack = -1;
    private PlayerState playerState = PlayerState.Stopped;

    public PlaylistBuilder(Context context) {
    }

    public PlaylistBuilder setSource(String source) {
        this.source = source;
        return this;
    }

    /**
     * Only an Activity has its own preferences; any other context leaves the defaults.
     */
    public PlaylistBuilder loadFrom(Context context) {
        if (context instanceof Activity) {
            final SharedPreferences prefs =
                    ((Activity) context).getPreferences(Context.MODE_PRIVATE);
            currentTrack = prefs.getInt("currentTrack", -1);
            // A stored name that isn't a PlayerState constant makes valueOf throw
            // IllegalArgumentException.
            playerState = PlayerState.valueOf(
                    prefs.getString("playerState", PlayerState.Stopped.name()));
        }
        return this;
    }

    public PlaylistBuilder setUpdatePolicy(PlaylistUpdatePolicy updatePolicy) {
        this.updatePolicy = updatePolicy;
        return this;
    }

    public PlaylistBuilder setPlaylistMode(PlaylistMode playlistMode) {
        this.playlistMode = playlistMode;
        return this;
    }

    public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    public PlaylistBuilder setOwnerClass(String ownerClass) {
        this.ownerClass = ownerClass;
        return this;
    }

    public Playlist build() {
        // The Playlist constructor turns a null source into "", so build works without setSource.
        final Playlist playlist = new Playlist(source, ownerClass, updatePolicy);
        playlist.setPlaylistMode(playlistMode);
        playlist.setRepeatMode(repeatMode);
        playlist.setCurrentIndex(currentTrack);
        playlist.setPlayerState(playerState);
        return playlist;
    }
}
