/*
 * Receives the outcome of an AudioLoader download for one item. On success the result goes with
 * that item to Audio324130.showTrackInfo. On failure the url may be recorded on the owner, and the
 * listener opens no dialog itself.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

/**
 * A listener for a track info download. Shows the track info when it arrives.
 */
final class Audio324130_StreamLookupListener implements AudioLoader.ResultListener {
    final Audio324130 owner;
    final AudioItem item;

    Audio324130_StreamLookupListener(Audio324130 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override // AudioLoader.ResultListener
    public final void onResult(DownloadResult result) {
        // Hands the downloaded result to the activity for display.
        Audio324130.showTrackInfo(owner, item, result);
    }

    @Override // AudioLoader.ResultListener
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 store the url in lastFailedUrl. Other codes are ignored.
        if (code != -3 && code != -1) {
            return;
        }
        // A later failure with -3 or -1 overwrites any url stored earlier, and nothing here clears
        // it.
        owner.lastFailedUrl = url;
    }
}
