package com.bratania.inc.mp3.video.tiktok.trending;

final class Audio324333$17
    implements TrackInfoListener {

	final Audio324333 this$0;

	final AudioItem item;

	Audio324333$17(final Audio324333 _this_0,
			final AudioItem item) {
		super();
		this.this$0 = _this_0;
		this.item = item;
	}

	/**
	 * A null trackInfo still shows the dialog, with artist, album and year blank. The title and
	 * description always come from the item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
				//remove loading popup before showing trackinfo!
				this$0.removeDialog(3);
	        	// Cleared first so that no field from a previously shown track survives.
	        	Audio324333.clearTrackInfo(this$0);

        		this$0.infoTitle = item.title;
				if (trackInfo != null) {
					this$0.infoArtist = trackInfo.artist;
					this$0.infoAlbum = trackInfo.album;
					this$0.infoYear = trackInfo.year;
				} else {
					this$0.infoArtist = "";
					this$0.infoAlbum = "";
					this$0.infoYear = "";
				}
        		this$0.infoShoutcast = "";
        		this$0.infoDescription = item.description;
        		Audio324333.refreshTrackInfoViews(this$0);

        		this$0.showingTrackInfo=true;
    			Audio324333.prepareTrackInfoDialog(this$0);
        		this$0.showDialog(2);
	}
}
