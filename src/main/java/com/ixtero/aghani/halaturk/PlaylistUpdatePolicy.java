/*
 * Given to each Playlist; AUTOMATIC is the only value and the builder's default.
 */
package com.ixtero.aghani.halaturk;

/**
 * How a Playlist is kept up to date.
 */
public enum PlaylistUpdatePolicy {
    AUTOMATIC
}
