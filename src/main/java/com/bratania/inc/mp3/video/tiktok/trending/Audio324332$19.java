package com.bratania.inc.mp3.video.tiktok.trending;

import android.widget.Toast;

final class Audio324332$19 implements Runnable {

	final Audio324332 owner;
	Audio324332$19 (Audio324332 this$0) {	owner = this$0;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
