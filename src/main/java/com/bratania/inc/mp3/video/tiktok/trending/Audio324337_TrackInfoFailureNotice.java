/*
 * Failure path for a lookup on Audio324337; infoLoadTask, pendingTrackInfoItem and the track-info
 * fields are left as they were.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.widget.Toast;

final class Audio324337_TrackInfoFailureNotice implements Runnable {
	final Audio324337 owner;

	Audio324337_TrackInfoFailureNotice(Audio324337 activity) {
		owner = activity;
	}

	@Override
	public void run() {
		// Closes dialog 3 before showing the toast. The owner supplies the toast's Context.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
