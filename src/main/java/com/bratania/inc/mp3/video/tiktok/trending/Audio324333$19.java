package com.bratania.inc.mp3.video.tiktok.trending;

import android.widget.Toast;

final class Audio324333$19
    implements Runnable {

	final Audio324333 this$0;

	Audio324333$19(final Audio324333 _this_0) {
		super();
		this.this$0 = _this_0;
	}

	/**
	 * Closes dialog 3 and tells the user, in a long toast, that track info could not be fetched.
	 */
	@Override
	public final void run() {
			this$0.removeDialog(3);
        	Toast.makeText(this$0, R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
		}
}
