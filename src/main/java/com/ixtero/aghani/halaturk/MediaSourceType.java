/*
 * The setting is stored by name under media_source_type; STREAM is both the only value and the
 * default.
 */
package com.ixtero.aghani.halaturk;

/**
 * Where the media is played from.
 */
enum MediaSourceType {
    STREAM
}
