package com.bratania.inc.mp3.video.tiktok.trending;

final class Audio324331$18
  implements Runnable
{
  final Audio324331 outer;
  final AudioItem item;
  
  Audio324331$18(Audio324331 mainActivity, AudioItem paramAudioItem)
  {
    this.outer = mainActivity;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    // This is the path with no track lookup. It clears the artist, album and year, then shows
    // dialog 2 with the item's own title and description.
    this.outer.removeDialog(3);
    Audio324331.access$5100(this.outer);
    Audio324331.access$5300(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Audio324331.access$4900(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
