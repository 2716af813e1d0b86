/*
 * Holds per-track cache state in plain public fields that callers read and write directly, with
 * one shared instance standing for every track that has no entry.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

/**
 * The cache entry of one track: its state, whether its file is downloaded, where the file is and
 * the playback position to resume from.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Every empty() call returns this same object rather than a new entry.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String path = "";
    public int progress;

    /** The entry of a track that is not in the cache. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
