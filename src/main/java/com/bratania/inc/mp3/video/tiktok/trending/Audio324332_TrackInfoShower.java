/*
 * Shows Audio324332's track info dialog once a TrackInfo lookup for an item ends. The owner's
 * shared trackInfo fields are cleared and refilled, updateTrackInfoViews runs and showingTrackInfo
 * is set. prepareTrackInfoDialog runs last, just before DIALOG_TRACK_INFO opens.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

final class Audio324332_TrackInfoShower implements TrackInfoListener {

	final Audio324332 owner;
	final AudioItem item;
	Audio324332_TrackInfoShower (Audio324332 activity, AudioItem audioItem) { owner = activity;	 item = audioItem;
	}

	/**
	 * A null trackInfo blanks artist, album and year, while title and description always come from
	 * item. Message parts are built only after every field is set.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(Audio324332.DIALOG_CHECKING_AUDIO_INFO);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum     = trackInfo.album;
			owner.trackInfoYear      = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum  = "";
			owner.trackInfoYear   = "";
		}
		// Shoutcast is blank whatever the lookup returned.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoViews();

		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(Audio324332.DIALOG_TRACK_INFO);
	}
}
