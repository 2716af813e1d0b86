package com.bratania.inc.mp3.video.tiktok.trending;

/**
 * A listener for a track info download. Shows the track info when it arrives.
 */
final class Audio324130_StreamLookupListener implements AudioLoader.ResultListener {
    final /* synthetic */ Audio324130 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio324130_StreamLookupListener(Audio324130 audio324130, AudioItem audioItem) {
        this.this$0 = audio324130;
        this.val$item = audioItem;
    }

    @Override // AudioLoader.ResultListener
    public final void onResult(DownloadResult htmlResult) {
        // Hands the downloaded result to the activity for display.
        Audio324130.showTrackInfo(this.this$0, this.val$item, htmlResult);
    }

    @Override // AudioLoader.ResultListener
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 store the HTML in lastBadHtml. Other codes are ignored.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        this.this$0.lastBadHtml = html;
    }
}
