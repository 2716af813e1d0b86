package com.bratania.inc.mp3.video.tiktok.trending;

/**
 * Passes a download result on to the owner's track-info loading. On failure, the html is kept only
 * for charset values -3 and -1.
 */
final class Audio324332$16 implements AudioLoader.ResultListener {

	final Audio324332 owner;
	final AudioItem item;
	Audio324332$16 (Audio324332 this$0, AudioItem val$item) { owner = this$0;
		 item = val$item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int charset) {
		if ((charset == -3) || (charset == -1)) {
			owner.lastBadHtml = html;
		}
	}
}
