package com.bratania.inc.mp3.video.tiktok.trending;

import android.widget.Toast;

final class Audio323629$19
        implements Runnable {
    final Audio323629 owner;

    Audio323629$19(Audio323629 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
