/*
 * Fills and opens the owner's track info dialog once a TrackInfo lookup for an item has finished.
 * Title and description come from the item, and artist, album and year come from the lookup. The
 * values are written into the owner's shared trackInfo fields before updateTrackInfoViews is
 * called.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

/**
 * A TrackInfoListener that shows the track info, if any, in a dialog.
 */
final class Audio324130_TrackInfoShower implements TrackInfoListener {
    final Audio324130 owner;
    final AudioItem item;

    Audio324130_TrackInfoShower(Audio324130 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override // TrackInfoListener
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(Audio324130.DIALOG_GETTING_TRACK_INFO);
        // Clears earlier info first so nothing from a previous track lingers.
        Audio324130.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with the item's title and description and blank
        // artist, album and year.
        if (trackInfo != null) {
            // The lookup's values are copied as they are, so a null artist, album or year stays
            // null rather than blank.
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio324130.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        // Unlike Audio324130_ItemInfoShower, refreshTrackInfoDialog runs here after every field is
        // filled and showingTrackInfo is true, just before showDialog.
        Audio324130.refreshTrackInfoDialog(owner);
        owner.showDialog(Audio324130.DIALOG_TRACK_INFO);
    }
}
