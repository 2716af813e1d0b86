package com.bratania.inc.mp3.video.tiktok.trending;

/**
 * Shows dialog 2 using only the item's title and description. Artist, album and year are left
 * empty.
 */
final class Audio323487$18 implements Runnable {
    Audio323487$18(Audio323487 activity, AudioItem audioItem) {
        super();
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio323487.access$5100(owner);
        // Unlike the TrackInfo path, access$5300 runs here before the fields are assigned.
        Audio323487.access$5300(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio323487.access$4900(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio323487 owner;
    final AudioItem item;
}
