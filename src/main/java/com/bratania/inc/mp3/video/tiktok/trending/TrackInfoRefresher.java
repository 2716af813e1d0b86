package com.bratania.inc.mp3.video.tiktok.trending;

final class TrackInfoRefresher implements Runnable {
	final Audio324337 outer;
	final AudioItem item;

	TrackInfoRefresher(Audio324337 _outer, AudioItem _item) {
		outer = _outer;
		item = _item;
	}

	@Override
	public void run() {
		// Shows only the item's own title and description. The other fields are blanked so no
		// earlier track's data remains.
		outer.removeDialog(3);
		outer.infoLoadTask = null;
		outer.pendingTrackInfoItem = null;
		outer.removeDialog(2);
		
		outer.trackInfoTitle = item.title;
		
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
