/*
 * Converts a millisecond position to clock text by integer division, dropping any partial second.
 */
package com.ixtero.aghani.halaturk;

import java.util.Locale;

/**
 * Formats a playback time in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
final class TimeFormatter {

    /**
     * A negative time, meaning an unknown position, gives "0:00".
     */
    static String format(int milliseconds) {
        if (milliseconds < 0) return "0:00";
        final int totalSeconds = milliseconds / 1000;
        final int hours = totalSeconds / 3600;
        // Example: 3725000 ms is 3725 s, giving hours 1, minutes 2, seconds 5 and "1:02:05";
        // 125000 ms gives "2:05".
        final int minutes = totalSeconds / 60 % 60;
        final int seconds = totalSeconds % 60;
        return hours > 0 ?
                String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds) :
                String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
