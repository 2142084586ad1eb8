/*
 * Callback through which a live stream's StreamInfo is handed on.
 */
package com.ixtero.aghani.halaturk;

/**
 * Receives the status a live stream's server reported.
 */
interface AudioInfoListener {
    void onInfoReceived(StreamInfo info);
}
