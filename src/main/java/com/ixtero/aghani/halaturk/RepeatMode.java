/*
 * Playlist.next and previous read this: only ALL_TRACKS wraps, and only ONE_TRACK repeats an ended
 * track.
 */
package com.ixtero.aghani.halaturk;

/**
 * What the player does at a track's end: stop after the last track, play the track again, or
 * wrap around to the first track.
 */
public enum RepeatMode {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
}
