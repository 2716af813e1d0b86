package com.bratania.inc.mp3.video.tiktok.trending;

/**
 * Removes dialog 3, fills the owner's track info fields and shows dialog 2.
 */
final class Audio324131_TrackInfoShower implements TrackInfoListener
{
    final Audio324131 owner;

    final AudioItem item;

    Audio324131_TrackInfoShower(Audio324131 act, AudioItem i)
    {
        owner = act;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti)
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year blank. Title and
        // description always come from item.
        if (ti != null)
        {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
