/*
 * For the Audio324337 screen, shows dialog 2 from an AudioItem alone when no lookup result is
 * used, after closing dialog 3 and letting go of the lookup.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

final class Audio324337_ItemInfoShower implements Runnable {
	final Audio324337 owner;
	final AudioItem item;

	Audio324337_ItemInfoShower(Audio324337 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public void run() {
		// Shows only the item's own title and description. The other fields are blanked so no
		// earlier track's data remains.
		owner.removeDialog(3);
		// Drops the owner's hold on the finished lookup and the item it was for.
		owner.infoLoadTask = null;
		owner.pendingTrackInfoItem = null;
		// Dialog 2 is removed before the fields are set, so showDialog builds it anew from the
		// values below.
		owner.removeDialog(2);
		
		owner.trackInfoTitle = item.title;
		
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The new text starts at scroll offset 0.
		owner.trackInfoScrollY = 0;
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
