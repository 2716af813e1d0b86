package com.bratania.inc.mp3.video.tiktok.trending;

final class TrackInfoCallbackImpl implements TrackInfoListener {
	final Audio324337 outer;
	final AudioItem item;
	
	TrackInfoCallbackImpl(Audio324337 _outer, AudioItem _item) {
		outer = _outer;
		item = _item;
	}

	@Override
	public void onTrackInfo(TrackInfo result) {
		// Artist, album and year are cleared when result is null, so a previous track's values
		// never appear. All fields are set and prepared before showDialog builds the dialog.
		outer.removeDialog(3);
		outer.infoLoadTask = null;
		outer.pendingTrackInfoItem = null;

		outer.trackInfoTitle = item.title;

		if (result != null) {
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		
		outer.trackInfoDescription = item.description;
		
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.removeDialog(2);
		outer.showDialog(2);
	}

}
