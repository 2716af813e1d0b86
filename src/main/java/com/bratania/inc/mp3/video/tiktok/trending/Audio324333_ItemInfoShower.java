/*
 * Runnable that shows Audio324333's info dialog for an item without lookup data. It removes dialog
 * 3 and passes the owner to the static helpers clearTrackInfo and prepareTrackInfoDialog. It then
 * writes the owner's info fields, calls refreshTrackInfoViews and opens dialog 2.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

final class Audio324333_ItemInfoShower
    implements Runnable {

	final Audio324333 owner;

	final AudioItem item;

	Audio324333_ItemInfoShower(final Audio324333 activity,
			final AudioItem item) {
		super();
		this.owner = activity;
		this.item = item;
	}

	/**
	 * Same as the listener's null-trackInfo case, except that prepareTrackInfoDialog runs before
	 * the fields are filled instead of after the views are refreshed.
	 */
	@Override
	public final void run() {
        	//remove loading popup before showing trackinfo!
			owner.removeDialog(3);
        	Audio324333.clearTrackInfo(owner);
        	Audio324333.prepareTrackInfoDialog(owner);

    		owner.infoTitle = item.title;
    		// After the static clear, artist, album, year and shoutcast become empty strings, not
    		// null.
    		owner.infoArtist = "";
    		owner.infoAlbum = "";
    		owner.infoYear = "";
    		owner.infoShoutcast = "";
    		owner.infoDescription = item.description;

    		Audio324333.refreshTrackInfoViews(owner);

    		// showingTrackInfo is set before showDialog(2), so it is already true when that call
    		// runs.
    		owner.showingTrackInfo=true;
            owner.showDialog(2);

        }
}
