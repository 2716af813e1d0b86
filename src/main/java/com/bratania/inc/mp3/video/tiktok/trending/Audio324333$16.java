package com.bratania.inc.mp3.video.tiktok.trending;

final class Audio324333$16
    implements AudioLoader.ResultListener {

	final Audio324333 this$0;

	final AudioItem item;

	Audio324333$16(final Audio324333 _this_0,
			final AudioItem item) {
		super();
		this.this$0 = _this_0;
		this.item = item;
	}

	/**
	 * The result is handed to showTrackInfoFor together with the item this listener was made for.
	 */
	@Override
	public final void onResult(DownloadResult result) {
		Audio324333.showTrackInfoFor(this$0,item,result);
	}

	@Override
	public final void onError(final String message, final int errorCode) {
		// Only codes -3 and -1 keep the message in lastBad7Html. All other codes are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			this$0.lastBad7Html = message;
		break;
		default:
		}

	}
}
