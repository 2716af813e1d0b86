package com.bratania.inc.mp3.video.tiktok.trending;

final class Audio324333$18
    implements Runnable {

	final Audio324333 this$0;

	final AudioItem item;

	Audio324333$18(final Audio324333 _this_0,
			final AudioItem item) {
		super();
		this.this$0 = _this_0;
		this.item = item;
	}

	/**
	 * Same as the listener's null-trackInfo case, except that prepareTrackInfoDialog runs before
	 * the fields are filled instead of after the views are refreshed.
	 */
	@Override
	public final void run() {
        	//remove loading popup before showing trackinfo!
			this$0.removeDialog(3);
        	Audio324333.clearTrackInfo(this$0);
        	Audio324333.prepareTrackInfoDialog(this$0);

    		this$0.infoTitle = item.title;
    		this$0.infoArtist = "";
    		this$0.infoAlbum = "";
    		this$0.infoYear = "";
    		this$0.infoShoutcast = "";
    		this$0.infoDescription = item.description;

    		Audio324333.refreshTrackInfoViews(this$0);

    		this$0.showingTrackInfo=true;
            this$0.showDialog(2);

        }
}
