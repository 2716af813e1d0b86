/*
 * Turns a fetched TrackInfo into the owner's track-info fields and shows them. onTrackInfo removes
 * the waiting dialog, rewrites every field from the item and the result, refreshes the views, then
 * prepares and shows DIALOG_TRACK_INFO.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

/**
 * Replaces dialog 3 with dialog 2, holding the fetched track details.
 */
final class Audio324334_TrackInfoShower implements TrackInfoListener {
    final Audio324334 owner;
    final AudioItem item;

    Audio324334_TrackInfoShower(final Audio324334 activity, final AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {

        owner.removeDialog(Audio324334.DIALOG_GETTING_TRACK_INFO);
        owner.clearTrackInfo();
        // The title always comes from the playlist item, never from trackInfo.
        owner.trackInfoTitle = item.title;
        // A null trackInfo blanks the fields, so values from an earlier track are not carried
        // over.
        if (trackInfo != null) {
            // Copied as given, so a TrackInfo whose fields are null passes null on.
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared on this path.
        owner.trackInfoShoutcast = "";
        // The description also comes from the item, whatever the lookup returned.
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Here every field is set and the views are updated before prepareTrackInfoDialog runs.
        owner.prepareTrackInfoDialog();
        owner.showDialog(Audio324334.DIALOG_TRACK_INFO);

    }
}
