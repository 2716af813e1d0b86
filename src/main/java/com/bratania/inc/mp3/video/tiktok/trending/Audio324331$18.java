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
    this.outer.clearTrackInfo();
    this.outer.prepareTrackInfoDialog();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.updateTrackInfoViews();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
