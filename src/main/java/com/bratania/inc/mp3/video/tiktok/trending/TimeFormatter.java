/*
 * Turns a millisecond count into a clock-style string; a negative count is treated as zero.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import java.util.Locale;

/**
 * Formats a playback time for the music controls.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        // 3725000 ms is 3725 s, which gives 1 h 2 min 5 s, so "1:02:05"; 65000 ms gives "1:05".
        // Locale.US keeps the digits ASCII.
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
