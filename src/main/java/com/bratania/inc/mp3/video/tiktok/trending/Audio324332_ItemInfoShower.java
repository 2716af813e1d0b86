package com.bratania.inc.mp3.video.tiktok.trending;

final class Audio324332_ItemInfoShower implements Runnable {

	final Audio324332 owner;
	final AudioItem item;
	Audio324332_ItemInfoShower (Audio324332 activity, AudioItem audioItem) { owner = activity;	 item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();

		owner.prepareTrackInfoDialog();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum  = "";
		owner.trackInfoYear   = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoViews();

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
