/*
 * Turns a finished TrackInfo lookup into Audio324131's track info dialog. The owner's shared
 * trackInfo fields are cleared, filled from the item and the lookup, and passed to
 * updateTrackInfoViews before the dialog is shown.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

/**
 * Removes dialog 3, fills the owner's track info fields and shows dialog 2.
 */
final class Audio324131_TrackInfoShower implements TrackInfoListener
{
    final Audio324131 owner;

    final AudioItem item;

    Audio324131_TrackInfoShower(Audio324131 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(Audio324131.DLG_GETTING_TRACK_INFO);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year blank. Title and
        // description always come from item.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is blanked on both branches, so no lookup value ever reaches it.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Unlike Audio324131_ItemInfoShower, prepareTrackInfoDialog runs here after
        // showingTrackInfo is true and every field is filled.
        owner.prepareTrackInfoDialog();
        owner.showDialog(Audio324131.DLG_TRACK_INFO);
    }
}
