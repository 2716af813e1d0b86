package com.bratania.inc.mp3.video.tiktok.trending;

/**
 * Passes download results to the owner and keeps the failing string only for some error codes.
 */
final class Audio323629_StreamLookupListener
        implements AudioLoader.ResultListener {
    final Audio323629 owner; final AudioItem item;

    Audio323629_StreamLookupListener(Audio323629 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadresult) {
        owner.onTrackInfoLoaded(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i) {

        switch (i) {
        default:
            return;

        // Only codes -3 and -1 store the string in lastFailedUrl; every other code is ignored.
        case -3:
        case -1:
            owner.lastFailedUrl = s;
            return;
        }
    }
}
