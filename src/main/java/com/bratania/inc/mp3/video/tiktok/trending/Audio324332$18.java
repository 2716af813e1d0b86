package com.bratania.inc.mp3.video.tiktok.trending;

final class Audio324332$18 implements Runnable {

	final Audio324332 owner;
	final AudioItem item;
	Audio324332$18 (Audio324332 this$0, AudioItem val$item) { owner = this$0;	 item = val$item;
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
