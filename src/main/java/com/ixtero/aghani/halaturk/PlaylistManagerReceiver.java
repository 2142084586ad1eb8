/*
 * Handles the playlist manager's broadcasts by action. LOADED and EXPANDED both take the manager's
 * playlist and give it the activity's repeat and shuffle modes. They then put it into the
 * activity, its list and its indicators, and hand it to the bound service when the service plays
 * no playlist or the previous one. LOADED also saves the playlist and restores the seek bar and
 * the blinking. NOT_LOADED starts an expansion, and EXPANDED shuffles when asked and stops the
 * spinner. SAVED is ignored, and ERROR stops the spinner only for a failed expansion.
 */
package com.ixtero.aghani.halaturk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for the PlaylistManager broadcasts. It applies loaded or expanded
 * playlists to the activity and the service, and stops the spinner when expansion ends or fails.
 */
public class PlaylistManagerReceiver
		extends BroadcastReceiver {
	/**
	 * Every branch reads and writes this activity's playlist and audioService fields directly.
	 */
	final Audio74269 activity;

	public PlaylistManagerReceiver(final Audio74269 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// The LOADED and EXPANDED branches overwrite this before reading it; no other branch reads
		// it.
		boolean hasCurrentAudioService = true;
		final String action = intent.getAction();
		if ("com.ixtero.aghani.halaturk.Audio74269.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before activity.playlist is replaced. It compares the service's playlist
			// with the old local one, so moving this line below the assignment would change the
			// result.
			hasCurrentAudioService = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
			// The modes are read from the activity before its playlist is replaced, so the current
			// settings carry over.
			final RepeatMode repeatMode = activity.getRepeatMode();
			final PlaylistMode playlistMode = activity.getPlaylistMode();
			final Playlist loadedPlaylist = Audio74269_PlaylistManager.getPlaylist();
			if (loadedPlaylist != null) {
				// The stored shuffle and repeat preferences override whatever the loaded playlist
				// carried.
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.updateServicePlaylist(activity.playlist);
				activity.refreshListAdapter(activity.getListView());

				// Update the shuffle and repeat mode indicators
				activity.updateModeIndicators();

				// Save the refreshed playlist
				activity.savePlaylist();

				// Reached only when the service was bound with no playlist or one matching the old
				// local playlist.
				if (hasCurrentAudioService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.syncPlaylist();
				}

				activity.refreshSeekBar();

				// Restore the blinking of the current time while paused
				if (activity.audioService != null && activity.isServicePlayingPlaylist()
						&& activity.audioService.getState() == PlayerState.Paused) {
					activity.startBlinking();
				}
			}
		} else if ("com.ixtero.aghani.halaturk.Audio74269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Expand the playlist because there was no saved playlist to load
			activity.expandPlaylist();
		} else if ("com.ixtero.aghani.halaturk.Audio74269.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Same check as for PLAYLIST_LOADED, and taken before the assignment below for the
			// same reason.
			hasCurrentAudioService = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
			final RepeatMode repeatMode = activity.getRepeatMode();
			final PlaylistMode playlistMode = activity.getPlaylistMode();
			final Playlist loadedPlaylist = Audio74269_PlaylistManager.getPlaylist();
			// Unlike PLAYLIST_LOADED, this branch doesn't save the playlist, and the seek bar and
			// blinking are left as they are.
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.updateServicePlaylist(activity.playlist);
				activity.refreshListAdapter(activity.getListView());
				activity.updateModeIndicators();
				if (hasCurrentAudioService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.syncPlaylist();
				}
				// The manager adds the items in list order: shuffle them as the stored mode asks
				if (playlistMode == PlaylistMode.SHUFFLE) activity.playlist.shuffle();
			}
			// The spinner stops even when the manager returned no playlist.
			activity.hideProgressIndicator();
		} else if ("com.ixtero.aghani.halaturk.Audio74269.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Ignore this
		} else if ("com.ixtero.aghani.halaturk.Audio74269.PlaylistManager.broadcast.ERROR".equals(action)) {
			// This key's prefix differs from the action names. A sender must use exactly this key,
			// or status is null and nothing happens.
			final String status = intent.getStringExtra("com.ixtero.aghani.halaturk.PlaylistManager.extra.STATUS");
			if (status != null) {
				// An unknown status name makes valueOf throw. Only ERROR_EXPANDING changes
				// anything here.
				final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
					case ERROR_EXPANDING:
						// Stop the progress indicator because the
						// expansion failed
						activity.hideProgressIndicator();
						break;
					default:
						// Other statuses, such as ERROR_SAVING, leave the screen as it is.
						break;
				}
			}
		}
	}
}
