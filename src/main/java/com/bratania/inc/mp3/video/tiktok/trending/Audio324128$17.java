package com.bratania.inc.mp3.video.tiktok.trending;

final class Audio324128$17
        implements TrackInfoListener {
    final Audio324128 owner; final AudioItem item;

    Audio324128$17(Audio324128 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Audio324128.access$5100(owner);
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio324128.access$4900(owner);
        owner.showingTrackInfo = true;
        Audio324128.access$5300(owner);
        owner.showDialog(2);
    }
}
