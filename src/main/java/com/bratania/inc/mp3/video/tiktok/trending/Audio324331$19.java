package com.bratania.inc.mp3.video.tiktok.trending;

import android.widget.Toast;

final class Audio324331$19
  implements Runnable
{
  final Audio324331 outer;
  
  Audio324331$19(Audio324331 mainActivity)
  {
    this.outer = mainActivity;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // This closes dialog 3 and tells the user that the track info was not available.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
