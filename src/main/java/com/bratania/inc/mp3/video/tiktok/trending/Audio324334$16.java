package com.bratania.inc.mp3.video.tiktok.trending;

/**
 * Passes a download result on to showTrackInfo for this item.
 */
final class Audio324334$16 implements AudioLoader.ResultListener {
    final Audio324334 owner;
    final AudioItem item;

    Audio324334$16(final Audio324334 mainActivity, final AudioItem audioItem) {
        owner = mainActivity;
        item = audioItem;
    }

    @Override
    public final void onResult(final DownloadResult downloadResult) {
        owner.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onError(final String error, final int targetId) {

        // Only target ids -3 and -1 keep the error text; all others are ignored.
        switch (targetId) {

            case -3:
            case -1:

                owner.lastBadHtml = error;
                break;

        }

    }
}
