/*
 * Handles the result of a tag lookup for one AudioItem. It closes the loading dialog (id 3) and
 * resets the owner's track-info state through Audio324333's static helpers. It then takes the
 * title and description from the item, and artist, album and year from the result. Finally it
 * rebuilds and shows dialog 2. The owner and item are fixed at construction, so one instance
 * serves exactly one lookup.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

final class Audio324333_TrackInfoShower
    implements TrackInfoListener {

	final Audio324333 owner;

	final AudioItem item;

	Audio324333_TrackInfoShower(final Audio324333 activity,
			final AudioItem item) {
		super();
		this.owner = activity;
		this.item = item;
	}

	/**
	 * A null trackInfo still shows the dialog, with artist, album and year blank. The title and
	 * description always come from the item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
				//remove loading popup before showing trackinfo!
				owner.removeDialog(3);
	        	// Cleared first so that no field from a previously shown track survives.
	        	Audio324333.clearTrackInfo(owner);

        		owner.infoTitle = item.title;
				if (trackInfo != null) {
					owner.infoArtist = trackInfo.artist;
					owner.infoAlbum = trackInfo.album;
					owner.infoYear = trackInfo.year;
				} else {
					owner.infoArtist = "";
					owner.infoAlbum = "";
					owner.infoYear = "";
				}
        		// This path always clears the Shoutcast text, because a tag lookup supplies none.
        		owner.infoShoutcast = "";
        		owner.infoDescription = item.description;
        		Audio324333.refreshTrackInfoViews(owner);

        		owner.showingTrackInfo=true;
    			Audio324333.prepareTrackInfoDialog(owner);
        		owner.showDialog(2);
	}
}
