package com.bratania.inc.mp3.video.tiktok.trending;

/**
 * Where a playlist manager's load, expand or save stands. Stored by name in preferences and sent
 * by name in broadcasts, so the names stay as they are.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
