/*
 * An immutable holder for three tag strings; the package-private constructor keeps its creation
 * inside the package.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

/** A file's tags as MediaMetadataRetriever reads them; a tag the file lacks is null. */
public final class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
