/*
 * Fills the owner's track-info fields from one AudioItem alone and opens DIALOG_TRACK_INFO in
 * place of DIALOG_GETTING_TRACK_INFO; the owner's fields are shared state that run writes and that
 * updateTrackInfoViews is then called on.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

/**
 * Fallback when no track info is available: shows dialog 2 with only the item's title and
 * description.
 */
final class Audio324334_ItemInfoShower implements Runnable {
    final Audio324334 owner;
    final AudioItem item;

    Audio324334_ItemInfoShower(final Audio324334 activity, final AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {

        // Removed rather than dismissed, so the next lookup gets a freshly built waiting dialog.
        owner.removeDialog(Audio324334.DIALOG_GETTING_TRACK_INFO);
        owner.clearTrackInfo();
        // Unlike the listener path, the old track-info dialog is removed before the fields are set.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // These have no source on this path, so they are blanked instead of keeping an earlier
        // track's values.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio324334.DIALOG_TRACK_INFO);

    }
}
