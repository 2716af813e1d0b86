/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.widget.Toast;

final class Audio324128_TrackInfoFailureNotice
        implements Runnable {
    final Audio324128 owner;

    Audio324128_TrackInfoFailureNotice(Audio324128 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
