/*
 * A Runnable that shows one item in the owner's dialog 2 after closing dialog 3 and clearing the
 * pending load. Only the title and description are filled; the other track fields are empty.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

final class Audio324128_ItemInfoShower implements Runnable {
    final Audio324128 owner;
    final AudioItem item;

    Audio324128_ItemInfoShower(Audio324128 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoLoadTask = null;
        owner.pendingItem = null;
        owner.removeDialog(2);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
