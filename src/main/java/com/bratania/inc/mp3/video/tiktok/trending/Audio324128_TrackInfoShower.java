/*
 * Track-info listener that closes the owner's dialog 3 and clears its pending load task and item.
 * It then fills the track-info fields from the item and the lookup result, resets the scroll
 * offset to 0 and shows dialog 2.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

final class Audio324128_TrackInfoShower
        implements TrackInfoListener {
    final Audio324128 owner; final AudioItem item;

    Audio324128_TrackInfoShower(Audio324128 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.infoLoadTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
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
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Removing dialog 2 just before showing it discards any cached instance, so the activity
        // builds it again from the fields just set.
        owner.removeDialog(2);
        owner.showDialog(2);
    }
}
