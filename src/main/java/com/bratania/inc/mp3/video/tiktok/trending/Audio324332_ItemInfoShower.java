/*
 * Runnable that shows Audio324332's track info dialog using only an item. It removes
 * DIALOG_CHECKING_AUDIO_INFO, clears and prepares the dialog state, fills title and description
 * from the item and blanks the other fields. It then updates the views and opens
 * DIALOG_TRACK_INFO.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

final class Audio324332_ItemInfoShower implements Runnable {

	final Audio324332 owner;
	final AudioItem item;
	Audio324332_ItemInfoShower (Audio324332 activity, AudioItem audioItem) { owner = activity;	 item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio324332.DIALOG_CHECKING_AUDIO_INFO);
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
		owner.showDialog(Audio324332.DIALOG_TRACK_INFO);
	}
}
