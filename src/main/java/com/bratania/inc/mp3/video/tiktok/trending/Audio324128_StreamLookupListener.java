package com.bratania.inc.mp3.video.tiktok.trending;

final class Audio324128_StreamLookupListener
        implements AudioLoader.ResultListener {
    final Audio324128 owner; final AudioItem item;

    Audio324128_StreamLookupListener(Audio324128 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadresult) {
        owner.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i) {

        switch (i) {
        default:
            return;

        case -3:
        case -1:
            owner.lastBadHtml = s;
            return;
        }
    }
}
