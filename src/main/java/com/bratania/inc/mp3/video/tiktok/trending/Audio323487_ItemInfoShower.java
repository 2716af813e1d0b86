/*
 * Runnable that closes the owner's dialog 3 and clears its pending info task and item. It then
 * loads the item's title and description into the owner's track-info fields, blanks the other
 * fields, resets the scroll offset to 0 and shows dialog 2 with showingTrackInfo set.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

final class Audio323487_ItemInfoShower implements Runnable {
    Audio323487_ItemInfoShower(Audio323487 activity, AudioItem audioItem) {
        super();
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        // Unlike the TrackInfo path, dialog 2 is removed here before the fields are assigned.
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

    final Audio323487 owner;
    final AudioItem item;
}
