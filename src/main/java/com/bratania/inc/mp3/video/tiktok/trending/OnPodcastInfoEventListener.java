package com.bratania.inc.mp3.video.tiktok.trending;

/**
 * Receives what an info task (AudioLoader, AssetInfoTask, DownloadInfoTask) found, on the main
 * thread: a stream's status, DownloadResult.empty() for a file, or the failure.
 */
public interface OnPodcastInfoEventListener {

    void onGotInfo(DownloadResult result);

    /** The info could not be had; unless overridden, it is handed on as a null result. */
    default void onInfoNotFound(Exception exception) {
        onGotInfo(null);
    }

    default void onCancelled() {
    }
}
