/*
 * Keeps one Audio324332 and one AudioItem, so that a finished AudioLoader download is shown for
 * the item it was started for.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

/**
 * Passes a download result on to the owner's track-info loading. On failure, the url is kept only
 * for codes -3 and -1.
 */
final class Audio324332_StreamLookupListener implements AudioLoader.ResultListener {

	final Audio324332 owner;
	final AudioItem item;
	Audio324332_StreamLookupListener (Audio324332 activity, AudioItem audioItem) { owner = activity;
		 item = audioItem;
	}

	@Override
	public final void onResult(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		if ((code == -3) || (code == -1)) {
			// Each matching failure replaces any url kept from an earlier one.
			owner.lastFailedUrl = url;
		}
	}
}
