/*
 * A Runnable that, when run, closes the owner's dialog 3 and shows a long toast saying track info
 * could not be fetched.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports failure.
 */
final class Audio323487_TrackInfoFailureNotice implements Runnable {
    Audio323487_TrackInfoFailureNotice(Audio323487 activity) {
        super();
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio323487 owner;
}
