/*
 * Produces the per-day refresh stamp for the video feeds from the current clock.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates of the video feeds.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /** Today as a feed's refresh date: one value a day, which sorts in time order ("yyyy-MM-dd"). */
    public static String getRefreshDate() {
        // Formats in the device's default time zone, so the value changes at local midnight;
        // Locale.US keeps the digits ASCII whatever the device language.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
