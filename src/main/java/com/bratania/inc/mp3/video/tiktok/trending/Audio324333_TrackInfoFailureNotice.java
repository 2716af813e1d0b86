/*
 * Holds one Audio324333 activity, which is both the owner of the dialog being removed and the
 * toast's context. run touches dialogs and views, so it has to run on the UI thread.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.widget.Toast;

final class Audio324333_TrackInfoFailureNotice
    implements Runnable {

	final Audio324333 owner;

	Audio324333_TrackInfoFailureNotice(final Audio324333 activity) {
		super();
		this.owner = activity;
	}

	/**
	 * Closes dialog 3 and tells the user, in a long toast, that track info could not be fetched.
	 */
	@Override
	public final void run() {
			owner.removeDialog(3);
        	Toast.makeText(owner, R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
		}
}
