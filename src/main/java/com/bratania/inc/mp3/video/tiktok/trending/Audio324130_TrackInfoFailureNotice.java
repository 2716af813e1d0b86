package com.bratania.inc.mp3.video.tiktok.trending;

import android.widget.Toast;

/**
 * Closes DIALOG_GETTING_TRACK_INFO on the owner and shows a long toast with the
 * unable_to_get_track_info string, changing none of the owner's track info fields.
 */
final class Audio324130_TrackInfoFailureNotice implements Runnable {
    final Audio324130 owner;

    Audio324130_TrackInfoFailureNotice(Audio324130 activity) {
        this.owner = activity;
    }

    @Override // Runnable
    public final void run() {
        owner.removeDialog(Audio324130.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
