/*
 * Runnable that replaces the owner's get-track-info dialog with its show-track-info dialog for an
 * item, using the item's title and description and emptying artist, album, year and shoutcast. The
 * owner's views are refreshed from these fields before the dialog is shown.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

final class Audio323629_ItemInfoShower implements Runnable {
    final Audio323629 owner;
    final AudioItem item;

    Audio323629_ItemInfoShower(Audio323629 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio323629.DIALOG_GET_TRACK_INFO);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio323629.DIALOG_SHOW_TRACK_INFO);
    }
}
