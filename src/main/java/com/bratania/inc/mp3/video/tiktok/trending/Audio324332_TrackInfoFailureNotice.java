/*
 * Removes Audio324332's DIALOG_CHECKING_AUDIO_INFO and shows a long unable_to_get_track_info
 * toast. No trackInfo field or flag is changed.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.widget.Toast;

final class Audio324332_TrackInfoFailureNotice implements Runnable {

	final Audio324332 owner;
	Audio324332_TrackInfoFailureNotice (Audio324332 activity) {	owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio324332.DIALOG_CHECKING_AUDIO_INFO);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
