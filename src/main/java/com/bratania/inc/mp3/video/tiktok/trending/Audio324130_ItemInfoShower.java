/*
 * Shows the track info dialog for an item without any looked-up track data. It closes
 * DIALOG_GETTING_TRACK_INFO, resets the owner's shared trackInfo fields, fills only title and
 * description, updates the views and opens DIALOG_TRACK_INFO. All state lives on the owning
 * Audio324130; this Runnable only holds the activity and item it was built with.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

/**
 * A Runnable that shows the item's title and description in the track info dialog.
 */
final class Audio324130_ItemInfoShower implements Runnable {
    final Audio324130 owner;
    final AudioItem item;

    Audio324130_ItemInfoShower(Audio324130 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override // Runnable
    public final void run() {
        // removeDialog discards the dialog and its saved state instead of only hiding it.
        owner.removeDialog(Audio324130.DIALOG_GETTING_TRACK_INFO);
        // Here refreshTrackInfoDialog runs before the new fields are set, while
        // updateTrackInfoViews runs after them.
        Audio324130.clearTrackInfo(owner);
        Audio324130.refreshTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        // Only the item's own title and description are shown. All other fields are blank.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio324130.updateTrackInfoViews(owner);
        // The flag is set before showDialog, so code run by that call already sees it as true.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio324130.DIALOG_TRACK_INFO);
    }
}
