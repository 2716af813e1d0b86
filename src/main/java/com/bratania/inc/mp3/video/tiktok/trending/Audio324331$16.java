package com.bratania.inc.mp3.video.tiktok.trending;

final class Audio324331$16 implements AudioLoader.ResultListener
{
  final Audio324331 outer;
  final AudioItem item;
  
  Audio324331$16(Audio324331 mainActivity, AudioItem paramAudioItem)
  {
    this.outer = mainActivity;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onResult(DownloadResult paramDownloadResult)
  {
    this.outer.showTrackInfo(this.item, paramDownloadResult);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the returned html. All other error codes are ignored.
    if ((code == -3) || (code == -1)) {
      this.outer.lastBadHtml = html;
    }
  }
}
