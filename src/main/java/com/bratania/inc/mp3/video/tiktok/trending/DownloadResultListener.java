package com.bratania.inc.mp3.video.tiktok.trending;

final class DownloadResultListener implements AudioLoader.ResultListener {
	final Audio324337 outer;
	final AudioItem item;
	
	DownloadResultListener(Audio324337 _outer, AudioItem _item) {
		outer = _outer;
		item = _item;
	}

	@Override
	public void onResult(DownloadResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public void onError(String msg, int resultCode) {
		// Code -3 falls through to -1, so both store the message. All other codes are ignored.
		switch (resultCode) {
		case -3:
		case -1:
			outer.lastBadHtml = msg;
		}
	}

}
