/*
 * Hands an AudioLoader lookup for one item back to Audio324337: every result, null included, goes
 * to showTrackInfo, and a failure only keeps its url in lastFailedUrl.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

final class Audio324337_StreamLookupListener implements AudioLoader.ResultListener {
	final Audio324337 owner;
	final AudioItem item;
	
	Audio324337_StreamLookupListener(Audio324337 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public void onResult(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public void onError(String msg, int resultCode) {
		// Code -3 falls through to -1, so both store the message. All other codes are ignored.
		switch (resultCode) {
		case -3:
		case -1:
			owner.lastFailedUrl = msg;
		}
	}

}
