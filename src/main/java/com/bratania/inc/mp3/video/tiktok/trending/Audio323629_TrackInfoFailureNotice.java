/*
 * Runnable that closes the owner's get-track-info dialog and shows a long toast saying the track
 * info could not be fetched.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.widget.Toast;

final class Audio323629_TrackInfoFailureNotice
        implements Runnable {
    final Audio323629 owner;

    Audio323629_TrackInfoFailureNotice(Audio323629 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio323629.DIALOG_GET_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
