/*
 * Fills Audio324331's shared trackInfo fields from an item and a finished TrackInfo lookup, then
 * shows DIALOG_TRACK_INFO. Title and description always come from the item, while artist, album
 * and year come from the lookup when one is given.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

final class Audio324331_TrackInfoShower
  implements TrackInfoListener
{
  final Audio324331 owner;
  final AudioItem item;
  
  Audio324331_TrackInfoShower(Audio324331 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
    this.owner.removeDialog(Audio324331.DIALOG_GETTING_TRACK_INFO);
    this.owner.clearTrackInfo();
    this.owner.trackInfoTitle = this.item.title;
    // With no track info, the fields are blanked so that values from an earlier track are not
    // shown.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // Shoutcast is blank on both branches.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.updateTrackInfoViews();
    this.owner.showingTrackInfo = true;
    // prepareTrackInfoDialog runs after the fields and views are updated and showingTrackInfo is
    // true, the reverse of the order in Audio324331_ItemInfoShower.
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(Audio324331.DIALOG_TRACK_INFO);
  }
}
