package com.bratania.inc.mp3.video.tiktok.trending;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports failure. The value 1 is Toast.LENGTH_LONG.
 */
final class Audio323487_TrackInfoFailureNotice implements Runnable {
    Audio323487_TrackInfoFailureNotice(Audio323487 activity) {
        super();
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio323487 owner;
}
