/*
 * Listener bound to one Audio324131 and one AudioItem for an AudioLoader download. onResult
 * forwards the result with the stored item to owner.showTrackInfo. onError can only set
 * owner.lastFailedUrl and otherwise does nothing.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

/**
 * Forwards a download result to the owner's track info display.
 */
final class Audio324131_StreamLookupListener implements AudioLoader.ResultListener
{
    final Audio324131 owner;

    final AudioItem item;

    Audio324131_StreamLookupListener(Audio324131 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 store url in owner.lastFailedUrl; any other code is ignored.
        if ((code != -3) && (code != -1))
        {
            return;
        }
        // Each matching failure replaces the url kept from an earlier one.
        owner.lastFailedUrl = url;
    }
}
