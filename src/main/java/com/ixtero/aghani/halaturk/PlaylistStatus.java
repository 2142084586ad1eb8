/*
 * Sent by name in the ERROR broadcast; PlaylistManagerReceiver acts only on ERROR_EXPANDING.
 */
package com.ixtero.aghani.halaturk;

/**
 * What Audio74269_PlaylistManager last did with the playlist.
 */
public enum PlaylistStatus {
    NONE,
    LOADING,
    LOADED,
    NOT_LOADED,
    EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_EXPANDING,
    ERROR_SAVING
}
