/*
 * Fills Audio324337's track-info fields from a lookup result and its AudioItem, then shows dialog
 * 2. The lookup and its item are dropped first; the title and description come from the item,
 * while artist, album and year come from the result.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

final class Audio324337_TrackInfoShower implements TrackInfoListener {
	final Audio324337 owner;
	final AudioItem item;
	
	Audio324337_TrackInfoShower(Audio324337 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public void onTrackInfo(TrackInfo result) {
		// Artist, album and year are cleared when result is null, so a previous track's values
		// never appear. All fields are set and prepared before showDialog builds the dialog.
		owner.removeDialog(3);
		// Lets go of the finished lookup and the item it was for.
		owner.infoLoadTask = null;
		owner.pendingTrackInfoItem = null;

		owner.trackInfoTitle = item.title;

		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		
		owner.trackInfoDescription = item.description;
		
		// The new text starts at scroll offset 0.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// Removed just before showDialog, so dialog 2 is rebuilt with the values above instead of
		// being reused.
		owner.removeDialog(2);
		owner.showDialog(2);
	}

}
