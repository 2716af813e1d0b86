/*
 * Receives track info for one item and shows it in the owner's dialog 2, after closing dialog 3
 * and clearing the pending task and item. Null info becomes an empty artist, album and year; the
 * title and description always come from the item.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

final class Audio323487_TrackInfoShower implements TrackInfoListener {
    Audio323487_TrackInfoShower(Audio323487 activity, AudioItem audioItem) {
        super();
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        String artist;
        String album;
        String year;
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            artist = trackInfo.artist;
            album = trackInfo.album;
            year = trackInfo.year;
        } else {
            artist = "";
            album = "";
            year = "";
        }
        owner.trackInfoArtist = artist;
        owner.trackInfoAlbum = album;
        owner.trackInfoYear = year;
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Removing dialog 2 first makes it rebuild from the updated fields.
        owner.removeDialog(2);
        owner.showDialog(2);
    }

    final Audio323487 owner;
    final AudioItem item;
}
