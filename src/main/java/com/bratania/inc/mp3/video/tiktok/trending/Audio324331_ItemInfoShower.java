/*
 * Runnable bound to an Audio324331 and an AudioItem that opens DIALOG_TRACK_INFO from the item
 * alone. It calls clearTrackInfo and prepareTrackInfoDialog before writing the owner's shared
 * trackInfo fields, and calls updateTrackInfoViews after them.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

final class Audio324331_ItemInfoShower
  implements Runnable
{
  final Audio324331 owner;
  final AudioItem item;
  
  Audio324331_ItemInfoShower(Audio324331 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void run()
  {
    // This is the path with no track lookup. It clears the artist, album and year, then shows
    // dialog 2 with the item's own title and description.
    this.owner.removeDialog(Audio324331.DIALOG_GETTING_TRACK_INFO);
    this.owner.clearTrackInfo();
    this.owner.prepareTrackInfoDialog();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    // The title and description are the only fields that can be non-empty on this path.
    this.owner.trackInfoDescription = this.item.description;
    this.owner.updateTrackInfoViews();
    // The flag is set before showDialog, so code run by that call sees it as true.
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(Audio324331.DIALOG_TRACK_INFO);
  }
}
