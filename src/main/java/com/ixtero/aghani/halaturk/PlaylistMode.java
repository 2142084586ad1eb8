/*
 * In SHUFFLE mode, Playlist navigates through its shuffled order list instead of item indexes.
 */
package com.ixtero.aghani.halaturk;

/**
 * The order in which a Playlist plays its items.
 */
public enum PlaylistMode {
    SEQUENTIAL,
    SHUFFLE
}
