/*
 * Listener for one AudioLoader download on behalf of an Audio324333 and the item it was built
 * with. Results go to the static Audio324333.showTrackInfoFor, and failures can only change
 * owner.lastFailedUrl.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

final class Audio324333_StreamLookupListener
    implements AudioLoader.ResultListener {

	final Audio324333 owner;

	final AudioItem item;

	Audio324333_StreamLookupListener(final Audio324333 activity,
			final AudioItem item) {
		super();
		this.owner = activity;
		this.item = item;
	}

	/**
	 * The result is handed to showTrackInfoFor together with the item this listener was made for.
	 */
	@Override
	public final void onResult(DownloadResult result) {
		Audio324333.showTrackInfoFor(owner,item,result);
	}

	@Override
	public final void onError(final String url, final int code) {
		// Only codes -3 and -1 keep the url in lastFailedUrl. All other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			// A matching failure overwrites any url stored before it.
			owner.lastFailedUrl = url;
		break;
		// Any other code falls here and changes nothing.
		default:
		}

	}
}
