package com.bratania.inc.mp3.video.tiktok.trending;

/**
 * Forwards a download result to the owner's track info display.
 */
final class Audio324131_StreamLookupListener implements AudioLoader.ResultListener
{
    final Audio324131 owner;

    final AudioItem item;

    Audio324131_StreamLookupListener(Audio324131 act, AudioItem i)
    {
        owner = act;
        item = i;
    }

    @Override
    public final void onResult(DownloadResult dr)
    {
        owner.showTrackInfo(item, dr);
    }

    @Override
    public final void onError(String bh, int status)
    {
        // Only statuses -3 and -1 store bh in owner.lastBadHtml; any other status is ignored.
        if ((status != -3) && (status != -1))
        {
            return;
        }
        owner.lastBadHtml = bh;
    }
}
