/*
 * Ends a failed track-info lookup on the owner, which is also the toast's Context; the track-info
 * fields keep whatever values they had.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast.
 */
final class Audio324334_TrackInfoFailureNotice implements Runnable {
    final Audio324334 owner;

    Audio324334_TrackInfoFailureNotice(final Audio324334 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio324334.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
