/*
 * A single-method callback that hands over a TrackInfo, or null, once the tags have been read.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

/** Receives a file's tags from AssetInfoTask or DownloadInfoTask; null when they can't be read. */
public interface TrackInfoListener {

    void onTrackInfo(TrackInfo trackInfo);
}
