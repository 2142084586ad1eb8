/*
 * Shows a Playlist in a list view, inflating audio_list_row whenever the list gives no row to
 * reuse. setPlaylist swaps the playlist and makes the list redraw. A null playlist shows no rows.
 */
package com.ixtero.aghani.halaturk;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row per playlist item, with its title and description; the current item's row is marked
 * with the now playing colour.
 */
public final class PlaylistAdapter extends BaseAdapter {
    private final Audio74269 audio;
    private Playlist playlist;

    public PlaylistAdapter(Audio74269 audio, Playlist playlist) {
        this.audio = audio;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public long getItemId(int index) {
        // The id is the position, so ids follow positions, not items, when the playlist changes.
        return index;
    }

    @Override
    public View getView(int index, View row, ViewGroup parent) {
        if (row == null) {
            // Inflated with the activity's context against the parent, without attaching, so the
            // row layout's parameters apply.
            row = LayoutInflater.from(audio).inflate(R.layout.audio_list_row, parent, false);
        }
        final AudioItem item = getItem(index);
        ((TextView) row.findViewById(R.id.row_title)).setText(item.getTitle());
        ((TextView) row.findViewById(R.id.row_description)).setText(item.getSubtitle());
        // Background resource 0 clears the background, so a reused row that marked the previous
        // current track loses its mark.
        row.setBackgroundResource(playlist.isCurrentIndex(index) ?
                R.color.current_track_background : 0);
        return row;
    }
}
