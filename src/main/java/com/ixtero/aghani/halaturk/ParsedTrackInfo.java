/*
 * Plain holder for one parsed track's title, artist, album, genre and tag list, tied to the
 * TrackInfoParser that owns it.
 */
package com.ixtero.aghani.halaturk;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds parsed track information.
 */
final class ParsedTrackInfo {
    String title;
    String artist;
    String album;
    String genre;
    List tags;
    final TrackInfoParser owner;

    /**
     * The text fields start empty, not null.
     */
    ParsedTrackInfo(TrackInfoParser owner) {
        this.owner = owner;
        this.title = "";
        this.artist = "";
        this.album = "";
        this.genre = "";
        this.tags = new ArrayList();
    }
}
