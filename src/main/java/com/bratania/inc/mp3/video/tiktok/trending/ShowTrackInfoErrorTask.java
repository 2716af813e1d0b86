package com.bratania.inc.mp3.video.tiktok.trending;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {
	final Audio324337 outer;

	ShowTrackInfoErrorTask(Audio324337 _outer) {
		outer = _outer;
	}

	@Override
	public void run() {
		// Closes dialog 3 before showing the toast. The outer object supplies the toast's Context.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
