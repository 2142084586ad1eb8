/*
 * Holds a playlist's items together with a cursor and a play order, and moves the cursor for next
 * and previous. add appends each item and its index to order, and shuffle permutes order. In
 * SHUFFLE mode, positionOf and indexAt translate between an item index and its place in that
 * order; SEQUENTIAL uses the index itself. The repeat mode decides what happens past either end.
 * The player state is only stored here for others to read.
 */
package com.ixtero.aghani.halaturk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one playlist with a current index (-1 for none), its play order and modes, and
 * the state of the player that plays it. The source names the playlist, and its folder part is
 * the assets folder of the bundled tracks.
 */
public final class Playlist {
    /**
     * One shared instance, so anything set on it is seen by every caller of emptyPlaylist. Its
     * empty source makes matches true only for itself.
     */
    private static final Playlist EMPTY =
            new Playlist("", null, PlaylistUpdatePolicy.AUTOMATIC);

    private final String source;
    private final String ownerClass;
    private final PlaylistUpdatePolicy updatePolicy;
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * The shuffled play order: item indexes, one per item. SEQUENTIAL plays in index order.
     */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * -1 means no current track. setCurrentIndex keeps this field either -1 or a valid index.
     */
    private int currentIndex = -1;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlayerState playerState = PlayerState.Stopped;

    Playlist(String source, String ownerClass, PlaylistUpdatePolicy updatePolicy) {
        // A null source becomes "", so getFolder and matches need no null checks.
        this.source = source != null ? source : "";
        this.ownerClass = ownerClass;
        this.updatePolicy = updatePolicy;
    }

    public static Playlist emptyPlaylist() {
        return EMPTY;
    }

    /**
     * True when the app's data names tracks for Audio74269_PlaylistManager to expand.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getStringArray(R.array.Audio74269_track_files).length > 0;
    }

    public String getSource() {
        return source;
    }

    public String getOwnerClass() {
        return ownerClass;
    }

    /**
     * The part of the source before its last "/", e.g. "Audio74269" for
     * "Audio74269/playlist_502402_437239_74269".
     */
    public String getFolder() {
        final int slash = source.lastIndexOf('/');
        // The test is slash > 0, not slash >= 0, so a source such as "/name" has an empty folder
        // part. A source without "/" also gives "".
        return slash > 0 ? source.substring(0, slash) : "";
    }

    void add(AudioItem item) {
        // The new item's index is the size before adding, so order gets one new entry at its end,
        // even after a shuffle. For example, adding a fourth item to the shuffled order [2,0,1]
        // gives [2,0,1,3].
        order.add(items.size());
        items.add(item);
    }

    List<Integer> getOrder() {
        return order;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range leaves no current item.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match, so with duplicate items the later copies are never found.
            if (AudioItem.isSameItem(items.get(i), item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            final String itemUri = items.get(i).getUri();
            if (itemUri != null && itemUri.equals(uri)) return i;
        }
        return -1;
    }

    /**
     * The place of an item in the play order.
     */
    private int positionOf(int index) {
        // order.indexOf scans the whole list, so in SHUFFLE mode this is linear in the playlist
        // size.
        return playlistMode == PlaylistMode.SHUFFLE ? order.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return playlistMode == PlaylistMode.SHUFFLE ? order.get(position) : position;
    }

    /**
     * Moves to the next track in the play order. At a track's end ONE_TRACK keeps the current
     * track; past the last track ALL_TRACKS wraps to the first, and the other modes stay put.
     * Returns false when the current track doesn't change to a track to play.
     */
    public boolean next(TrackAdvanceReason reason) {
        if (items.isEmpty()) return false;
        if (reason == TrackAdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK &&
                isValidIndex(currentIndex)) {
            // The ended track plays again: the method returns true without moving the cursor.
            return true;
        }
        // Example with three items in SHUFFLE mode, order [2,0,1] and current index 0:
        // positionOf(0) is 1, so position is 2 and the new current index is order.get(2), which is
        // 1. With no current track, playback starts at position 0.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
        if (position >= items.size()) {
            // At the end, OFF, and ONE_TRACK on a skip, return false and leave the cursor where it
            // was.
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in the play order; before the first track ALL_TRACKS wraps to
     * the last, and the other modes stay put.
     */
    public boolean previous() {
        if (items.isEmpty()) return false;
        // With no current track, position is 0, so previous starts at the first track in play
        // order and doesn't wrap.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            // With three items, for example, position -1 becomes 2, the last place in play order.
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Makes a new random play order that starts with the current track.
     */
    public void shuffle() {
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf selects remove(Object), which removes the entry holding this value,
            // instead of remove(int), which removes the entry at that position. For example, order
            // [1,2,0] with current 2 becomes [1,0] and then [2,1,0].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * True when both play the same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) return false;
        for (int position = 0; position < size(); position++) {
            // Compares by play order, so playlists with equal items in different shuffles or
            // different modes don't have the same order.
            if (!AudioItem.isSameItem(items.get(indexAt(position)),
                    other.items.get(other.indexAt(position)))) return false;
        }
        return true;
    }

    /**
     * True for the same playlist, this object or another copy of it.
     */
    public boolean matches(Playlist other) {
        // An empty source matches only the same object, so two playlists without a source are
        // never treated as copies.
        return other != null && (other == this || source.length() > 0 && source.equals(other.source));
    }

    public boolean isSame(Object other) {
        return other == this;
    }

    /**
     * True for another object whose current track or play order differs.
     */
    public boolean isDifferentFrom(Playlist other) {
        // null counts as different. Another object differs when its current index or play order
        // differs, even if its source and items are equal.
        return !isSame(other) &&
                (other == null || other.currentIndex != currentIndex || !hasSameOrder(other));
    }

    public PlaylistMode getPlaylistMode() {
        return playlistMode;
    }

    public void setPlaylistMode(PlaylistMode playlistMode) {
        this.playlistMode = playlistMode;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public void setPlayerState(PlayerState playerState) {
        this.playerState = playerState;
    }

    /**
     * The key under which AudioCacheService keeps the item: its URI.
     */
    public String getCacheKey(int index) {
        final AudioItem item = getItem(index);
        // Returns null for an out-of-range index as well as for an item without a URI.
        return item != null ? item.getUri() : null;
    }
}
