package com.bratania.inc.mp3.video.tiktok.trending;

final class Audio324332_TrackInfoShower implements TrackInfoListener {

	final Audio324332 owner;
	final AudioItem item;
	Audio324332_TrackInfoShower (Audio324332 activity, AudioItem audioItem) { owner = activity;	 item = audioItem;
	}

	/**
	 * A null track blanks artist, album and year, while title and description always come from
	 * item. Message parts are built only after every field is set.
	 */
	@Override
	public final void onTrackInfo(TrackInfo track) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (track != null) {
			owner.trackInfoArtist = track.artist;
			owner.trackInfoAlbum     = track.album;
			owner.trackInfoYear      = track.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum  = "";
			owner.trackInfoYear   = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoViews();

		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
