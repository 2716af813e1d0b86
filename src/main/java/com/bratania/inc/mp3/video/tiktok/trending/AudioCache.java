/*
 * Every method takes the track's URI as its key. In AudioCacheMap a reader never fails on an
 * unknown key (it sees an empty entry), every setter creates the entry if needed, and setStatus
 * also tells the StatusListener.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

/**
 * The audio cache map: the cache entry of each track, keyed by the track's URI (fromPath).
 * AudioCacheMap holds the entries; AudioCacheService hands each call on to its map.
 */
public interface AudioCache {
    CacheItem getItem(String fromPath);

    void setCallback(StatusListener callback);

    boolean contains(String fromPath);

    boolean isCached(String fromPath);

    CacheItem.CacheState getStatus(String fromPath);

    String getFilePath(String fromPath);

    String getFileName(String fromPath);

    /**
     * Only builds a path for the URI; nothing is stored until setPath is called.
     */
    String createFilePath(String fromPath);

    void setStatus(String fromPath, CacheItem.CacheState status);

    void setPath(String fromPath, String path);

    void setDownloaded(String fromPath, boolean downloaded);

    /** The playback position to resume the track from. */
    void setProgress(String fromPath, int progress);

    /**
     * Progress is written first, then the status with its listener call.
     */
    void setProgressAndStatus(String fromPath, int progress, CacheItem.CacheState status);

    /** The directory the downloaded files are kept in. */
    String getCacheDirPath();
}
