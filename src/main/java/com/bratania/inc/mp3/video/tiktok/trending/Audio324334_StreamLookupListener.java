/*
 * Passes an AudioLoader lookup for one item back to the owner: a result goes to showTrackInfo with
 * that item, and a failure only records its url in lastFailedUrl.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

/**
 * Passes a download result on to showTrackInfo for this item.
 */
final class Audio324334_StreamLookupListener implements AudioLoader.ResultListener {
    final Audio324334 owner;
    final AudioItem item;

    Audio324334_StreamLookupListener(final Audio324334 activity, final AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(final DownloadResult result) {
        // result can be null: AudioLoader calls onResult with null right after onError(url, -1),
        // so showTrackInfo must take a null result.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String url, final int code) {

        // Only codes -3 and -1 keep the failed url; all others are ignored.
        switch (code) {

            case -3:
            case -1:

                owner.lastFailedUrl = url;
                break;

        }

    }
}
