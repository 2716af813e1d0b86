/*
 * Track-info listener that replaces the owner's get-track-info dialog with its show-track-info
 * dialog. It takes the title and description from the item and the artist, album and year from the
 * lookup result, then refreshes the owner's views and prepares the dialog before showing it.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

final class Audio323629_TrackInfoShower
        implements TrackInfoListener {
    final Audio323629 owner; final AudioItem item;

    Audio323629_TrackInfoShower(Audio323629 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(Audio323629.DIALOG_GET_TRACK_INFO);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(Audio323629.DIALOG_SHOW_TRACK_INFO);
    }
}
