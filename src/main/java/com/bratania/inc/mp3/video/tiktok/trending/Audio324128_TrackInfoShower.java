package com.bratania.inc.mp3.video.tiktok.trending;

final class Audio324128_TrackInfoShower
        implements TrackInfoListener {
    final Audio324128 owner; final AudioItem item;

    Audio324128_TrackInfoShower(Audio324128 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.infoLoadTask = null;
        owner.pendingItem = null;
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
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.removeDialog(2);
        owner.showDialog(2);
    }
}
