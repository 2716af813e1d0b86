/*
 * Carries a stream's listener counts, bitrate, status flag and current song in immutable fields,
 * built only inside the package, with one all-zero instance for the no-status case.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

/**
 * The status of a live stream, as its SHOUTcast-style status page (7.html) gives it: current,
 * unique, peak and maximum listeners, the bitrate, whether the stream is up and the song it plays.
 * A file's info tasks hand on empty(), the one shared "no status" value, compared by identity.
 */
public final class DownloadResult {

    /**
     * Zero counts and an empty title; because callers compare by identity, an all-zero status
     * built with the constructor is still not empty().
     */
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String streamTitle;

    DownloadResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    public static DownloadResult empty() {
        return EMPTY;
    }

    /** The song the stream plays now; never null, empty when unknown. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
