/*
 * Runnable that ends an Audio324331 track info request without data: it shows a long toast and
 * leaves the trackInfo fields and showingTrackInfo unchanged.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.widget.Toast;

final class Audio324331_TrackInfoFailureNotice
  implements Runnable
{
  final Audio324331 owner;
  
  Audio324331_TrackInfoFailureNotice(Audio324331 activity)
  {
    this.owner = activity;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(Audio324331.DIALOG_GETTING_TRACK_INFO);
    // This closes dialog 3 and tells the user that the track info was not available.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
