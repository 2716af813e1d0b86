package com.bratania.inc.mp3.video.tiktok.trending;

/**
 * Passes download results to the owner and records the url for failure statuses.
 */
final class Audio323487_StreamLookupListener implements AudioLoader.ResultListener {
    Audio323487_StreamLookupListener(Audio323487 activity, AudioItem audioItem) {
        super();
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        owner.onTrackInfoLoaded(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -1 and -3 store the url in lastFailedUrl. Every other code returns with no
        // change.
        switch (code) {
        case 0:
        case 1:
        case 2:
        default:
            return;

        case -3: 
        case -1: 
            owner.lastFailedUrl = url;
            break;
        }
    }

    final Audio323487 owner;
    final AudioItem item;
}
