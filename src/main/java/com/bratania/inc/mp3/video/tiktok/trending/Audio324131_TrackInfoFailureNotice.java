/*
 * Reports a failed track info request on Audio324131. Unlike the shower classes, it leaves the
 * trackInfo fields and showingTrackInfo untouched and opens no DLG_TRACK_INFO.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio324131_TrackInfoFailureNotice implements Runnable
{
    final Audio324131 owner;

    Audio324131_TrackInfoFailureNotice(Audio324131 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio324131.DLG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
