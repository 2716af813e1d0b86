/*
 * Listener handed to AudioLoader for one Audio324331 item. A finished download goes with that item
 * to owner.showTrackInfo, and a failure at most records its url.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

final class Audio324331_StreamLookupListener implements AudioLoader.ResultListener
{
  final Audio324331 owner;
  final AudioItem item;
  
  Audio324331_StreamLookupListener(Audio324331 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void onResult(DownloadResult result)
  {
    this.owner.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 keep the failed url. All other error codes are ignored.
    if ((code == -3) || (code == -1)) {
      // A later matching failure overwrites the stored url.
      this.owner.lastFailedUrl = url;
    }
  }
}
