package com.bratania.inc.mp3.video.tiktok.trending;

/**
 * Passes download results to the owner and keeps the failing url only for some error codes.
 */
final class Audio323629_StreamLookupListener
        implements AudioLoader.ResultListener {
    final Audio323629 owner; final AudioItem item;

    Audio323629_StreamLookupListener(Audio323629 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        owner.onTrackInfoLoaded(item, result);
    }

    @Override
    public final void onError(String url, int code) {

        switch (code) {
        default:
            return;

        // Only codes -3 and -1 store the url in lastFailedUrl; every other code is ignored.
        case -3:
        case -1:
            owner.lastFailedUrl = url;
            return;
        }
    }
}
