/*
 * Runs one MediaPlayer for whichever Playlist the bound activity sets. It is driven by the actions
 * that reach onStartCommand and by the player events AudioServicePlayerListener forwards. Every
 * track goes through play(index): it moves the playlist's current index, releases the old player,
 * and prepares a new one asynchronously, and playerPrepared then starts it. The state field is
 * mirrored into the playlist and broadcast by setState on every change. PLAY, PREVIOUS and NEXT do
 * nothing until setPlaylist has been called. A track's end goes to playerCompleted, and any
 * failure stops playback before an ERROR broadcast.
 */
package com.ixtero.aghani.halaturk;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist with a MediaPlayer. The activity binds to it and sends it
 * commands as actions; it reports its state, position, track and errors as broadcasts.
 */
public class AudioService extends Service {
    /**
     * The service while it exists, for the ads code to find the audio that plays.
     */
    static AudioService running;

    /**
     * One listener serves every MediaPlayer that play() creates, since each new player gets the
     * same three callbacks.
     */
    private final AudioServicePlayerListener playerListener = new AudioServicePlayerListener(this);
    /**
     * Null before the first play and after every release; a new instance is built for each track
     * rather than reused.
     */
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Whether the next track starts by itself at a track's end. The activity clears it before a
     * user's command, and a PLAY command sets it again.
     */
    private boolean autoAdvance = true;

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared again in onDestroy, so holdAudio in InterstitialHelperBase sees null once the
        // service is gone.
        running = this;
    }

    @Override
    public void onDestroy() {
        // Releasing here also stops any audio that is still playing when the service ends.
        releasePlayer();
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which equals none of the action strings, so nothing
        // runs and START_NOT_STICKY is returned.
        final String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            autoAdvance = true;
            if (playlist != null) {
                // Without the extra, the playlist's current index is used, so a plain PLAY of a
                // paused track resumes it below.
                int index = intent.getIntExtra("com.ixtero.aghani.halaturk.extra.TRACK_INDEX",
                        playlist.getCurrentIndex());
                if (!playlist.isValidIndex(index)) {
                    // No track chosen yet: the first one in the play order
                    playlist.setCurrentIndex(-1);
                    playlist.next(TrackAdvanceReason.MANUAL);
                    index = playlist.getCurrentIndex();
                }
                // Only a paused player holding the requested item continues from its position. A
                // different track, or the same one after a stop, is loaded anew from the start.
                if (state == PlayerState.Paused &&
                        AudioItem.isSameItem(playlist.getItem(index), currentItem)) {
                    resume();
                } else {
                    play(index);
                }
            }
        } else if ("com.ixtero.aghani.halaturk.audio.action.PLAY_IF_PAUSED".equals(action)) {
            autoAdvance = true;
            final AudioItem item =
                    intent.getParcelableExtra("com.ixtero.aghani.halaturk.extra.AUDIO_ITEM");
            if (state == PlayerState.Paused && AudioItem.isSameItem(item, currentItem)) {
                resume();
            }
        } else if (getPauseAction().equals(action)) {
            // Only a playing track is paused. A PAUSE during Preparing or while stopped is
            // ignored, so a preparing track still starts once prepared.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // A track plays only when previous() returns true, at the index it then leaves
            // current.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(TrackAdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // With START_NOT_STICKY, a service killed by the system is not recreated just to receive a
        // null intent.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return "com.ixtero.aghani.halaturk.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.ixtero.aghani.halaturk.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.ixtero.aghani.halaturk.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.ixtero.aghani.halaturk.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.ixtero.aghani.halaturk.audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Points the playlist's current index at the track being played, when the playlist holds
     * it, and copies the player state into the playlist.
     */
    public void syncPlaylist() {
        if (playlist == null) return;
        if (hasTrack()) {
            final int index = playlist.indexOf(currentItem);
            if (index != -1) playlist.setCurrentIndex(index);
        }
        playlist.setPlayerState(state);
    }

    /**
     * Sends the state, now-playing text and position again, without touching playback, so that a
     * newly connected screen shows them.
     */
    public void reloadPlayback() {
        // Re-sending the unchanged state also writes it into the playlist again.
        setState(state);
        sendNowPlayingText();
        // Before a track is prepared this sends -1, as getPosition returns then.
        sendPosition(getPosition());
    }

    public void setCurrentIndex(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
    }

    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    public void seekTo(int milliseconds) {
        // Seeks during Preparing or while stopped are dropped, with no POSITION_CHANGED broadcast.
        if (isPrepared()) {
            player.seekTo(milliseconds);
            sendPosition(milliseconds);
        }
    }

    public PlayerState getState() {
        return state;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean hasTrack() {
        // True during Preparing as well, before the player can report a position or duration.
        return currentItem != null && state != PlayerState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.getTitle() : getString(R.string.no_track);
    }

    public int getDuration() {
        // -1 whenever no track is prepared, including while Preparing.
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getCurrentPosition() {
        return getPosition();
    }

    public RepeatMode getRepeatMode() {
        // Once a playlist is set it holds the mode, and this field only serves without one;
        // setPlaylist does not copy the field into the new playlist.
        return playlist != null ? playlist.getRepeatMode() : repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        } else {
            this.repeatMode = repeatMode;
        }
    }

    public PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
    }

    public boolean autoplayAlways() {
        // This app never starts playing by itself.
        return false;
    }

    public boolean autoplayWhenIdle() {
        // This app never starts playing by itself.
        return false;
    }

    void playerPrepared() {
        // Reached through the listener once prepareAsync finishes, which moves the state from
        // Preparing to Playing.
        player.start();
        setState(PlayerState.Playing);
    }

    /**
     * At a track's end the playlist picks the next track for the repeat mode, or playback stops.
     */
    void playerCompleted() {
        // A false result from next() and a missing playlist both end in stop(), as does a cleared
        // autoAdvance.
        if (autoAdvance && playlist != null && playlist.next(TrackAdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    void playerFailed(String message) {
        // Stopping first sends the Stopped state, whose handler blanks the title, before ERROR
        // sets the message as the title, so the message is what stays shown.
        stop();
        broadcast(new Intent("com.ixtero.aghani.halaturk.broadcast.ERROR")
                .putExtra("com.ixtero.aghani.halaturk.extra.ERROR_MESSAGE", message));
    }

    /**
     * Loads the playlist's track at index and prepares it; it starts once prepared. An index
     * with no track stops playback.
     */
    private void play(int index) {
        // The index moves first, so the item read back is whatever the playlist keeps at that
        // index, null for an index with no track.
        playlist.setCurrentIndex(index);
        final AudioItem item = playlist.getCurrentItem();
        // The old player is released before the item is checked, so even an index with no track
        // ends the previous playback.
        releasePlayer();
        if (item == null) {
            stop();
            return;
        }
        // Compares with the item being replaced: replaying the same track sends no TRACK_CHANGED,
        // only the now-playing text.
        final boolean trackChanged = !AudioItem.isSameItem(item, currentItem);
        currentItem = item;
        if (trackChanged) {
            broadcast(new Intent("com.ixtero.aghani.halaturk.broadcast.TRACK_CHANGED"));
        }
        sendNowPlayingText();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(playerListener);
        player.setOnCompletionListener(playerListener);
        player.setOnErrorListener(playerListener);
        try {
            if (item.isAsset()) {
                // The asset path joins the folder and the item's URI, e.g. folder "songs" and URI
                // "a.mp3" give "songs/a.mp3"; an empty folder uses the URI alone.
                final String folder = playlist.getFolder();
                final AssetFileDescriptor afd = getAssets().openFd(
                        folder.length() > 0 ? folder + "/" + item.getUri() : item.getUri());
                try {
                    player.setDataSource(afd);
                } finally {
                    // Closed in finally whether or not setDataSource threw; any IOException then
                    // reaches the catch below.
                    afd.close();
                }
            } else {
                player.setDataSource(item.getUri());
            }
            // Preparing is broadcast before prepareAsync, so it always comes before the Playing
            // that playerPrepared sends.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            // TRACK_CHANGED and the title were already broadcast above; playerFailed then stops,
            // clearing currentItem, and reports the error.
            playerFailed(getString(R.string.error_playback));
        }
    }

    private void resume() {
        // Reached only from the Paused state, so player holds a prepared track.
        player.start();
        setState(PlayerState.Playing);
    }

    private void stop() {
        releasePlayer();
        // Clearing the item makes a later PLAY of the same track load it anew instead of resuming.
        currentItem = null;
        setState(PlayerState.Stopped);
    }

    /**
     * True when the player has a prepared track, so it knows its position and duration.
     */
    private boolean isPrepared() {
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        // The playlist's copy of the state is kept equal to this field on every change.
        if (playlist != null) playlist.setPlayerState(newState);
        // PLAYER_TYPE is always 0 here. STATE carries the enum name, which AudioServiceReceiver
        // turns back into a PlayerState with valueOf.
        broadcast(new Intent("com.ixtero.aghani.halaturk.broadcast.STATE_CHANGED")
                .putExtra("com.ixtero.aghani.halaturk.extra.STATE", newState.name())
                .putExtra("com.ixtero.aghani.halaturk.extra.PLAYER_TYPE", 0));
    }

    private void sendNowPlayingText() {
        broadcast(new Intent("com.ixtero.aghani.halaturk.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.ixtero.aghani.halaturk.extra.NOW_PLAYING_TEXT",
                        getNowPlayingText()));
    }

    private void sendPosition(int milliseconds) {
        broadcast(new Intent("com.ixtero.aghani.halaturk.broadcast.POSITION_CHANGED")
                .putExtra("com.ixtero.aghani.halaturk.extra.SEEK_POSITION", milliseconds));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent as an ordinary broadcast, so no receiver can stop it from reaching the others.
        sendBroadcast(intent);
    }
}
