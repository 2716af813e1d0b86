/*
 * Runnable that opens Audio324131's track info dialog for an item when no lookup data is used. It
 * removes DLG_GETTING_TRACK_INFO and clears the owner's shared trackInfo fields. It then writes
 * title and description from the item and blanks the rest before calling updateTrackInfoViews and
 * showDialog.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

/**
 * Shows dialog 2 with only the item's title and description. Unlike Audio324131_TrackInfoShower,
 * prepareTrackInfoDialog runs before the fields are set.
 */
final class Audio324131_ItemInfoShower implements Runnable
{
    final Audio324131 owner;

    final AudioItem item;

    Audio324131_ItemInfoShower(Audio324131 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio324131.DLG_GETTING_TRACK_INFO);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // After clearTrackInfo, these fields are set to empty strings, not null.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // The flag is set before showDialog, so code run by that call already sees it as true.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio324131.DLG_TRACK_INFO);
    }
}
