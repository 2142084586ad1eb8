/*
 * Immutable set of six audio tags. The constructor turns each null into "", so callers never need
 * null checks, and the shared empty instance is built from nulls and therefore returns "" for
 * every tag.
 */
package com.ixtero.aghani.halaturk;

/**
 * The tags read from an audio file. A missing tag is "", never null.
 */
final class AudioMetadata {
    private static final AudioMetadata EMPTY = new AudioMetadata(null, null, null, null, null, null);

    private final String title;
    private final String artist;
    private final String album;
    private final String year;
    private final String duration;
    private final String genre;

    AudioMetadata(String title, String artist, String album, String year, String duration, String genre) {
        // Each tag goes through orEmpty, so a tag passed as null reads back as "".
        this.title = orEmpty(title);
        this.artist = orEmpty(artist);
        this.album = orEmpty(album);
        this.year = orEmpty(year);
        this.duration = orEmpty(duration);
        this.genre = orEmpty(genre);
    }

    private static String orEmpty(String tag) {
        return tag != null ? tag : "";
    }

    /**
     * The shared instance with no tags.
     */
    static AudioMetadata empty() {
        return EMPTY;
    }

    String getTitle() {
        return title;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }

    String getDuration() {
        return duration;
    }

    String getGenre() {
        return genre;
    }
}
