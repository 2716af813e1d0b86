/*
 * Answers two static questions about the audio cache: whether its storage is mounted and whether
 * queued tracks go on to download.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.os.Environment;

/**
 * Whether the audio cache can be used now.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** True when the storage that holds the cache is mounted. */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether queued tracks are sent on to download; a download that cannot run fails with ERROR. */
    public static boolean isAutoDownloadEnabled() {
        // No setting is read; the answer is fixed.
        return true;
    }
}
