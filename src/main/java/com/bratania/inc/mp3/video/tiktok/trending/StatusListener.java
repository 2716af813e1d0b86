/*
 * The callback contract for cache entries: one call for each status change, with the entry's path
 * and its new state.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

/**
 * Told of every status change of a cache entry.
 */
public interface StatusListener {
    void onStatusChanged(String fromPath, CacheItem.CacheState status);
}
