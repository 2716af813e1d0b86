/*
 * Result listener that passes a finished download and its item to the owner's showTrackInfo. On
 * error it stores the url in the owner's lastFailedUrl only for codes -3 and -1 and ignores any
 * other code.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

final class Audio324128_StreamLookupListener
        implements AudioLoader.ResultListener {
    final Audio324128 owner; final AudioItem item;

    Audio324128_StreamLookupListener(Audio324128 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {

        switch (code) {
        default:
            return;

        case -3:
        case -1:
            owner.lastFailedUrl = url;
            return;
        }
    }
}
