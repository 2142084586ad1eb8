/*
 * The names are sent in broadcasts and stored by PlaylistBuilder, so renaming a constant changes
 * what readers get.
 */
package com.ixtero.aghani.halaturk;

/**
 * AudioService's player states, sent by name in the STATE_CHANGED broadcast.
 */
public enum PlayerState {
    Preparing,
    Playing,
    Paused,
    Stopped
}
