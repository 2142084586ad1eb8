/*
 * Plain enum with no state; callers compare its constants directly.
 */
package com.ixtero.aghani.halaturk;

/**
 * Why a Playlist moves to its next track: a user's command, or the end of the current track.
 */
public enum TrackAdvanceReason {
    MANUAL,
    TRACK_ENDED
}
