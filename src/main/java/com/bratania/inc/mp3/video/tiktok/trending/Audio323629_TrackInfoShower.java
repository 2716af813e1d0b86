package com.bratania.inc.mp3.video.tiktok.trending;

final class Audio323629_TrackInfoShower
        implements TrackInfoListener {
    final Audio323629 owner; final AudioItem item;

    Audio323629_TrackInfoShower(Audio323629 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    /**
     * Dialog 3 is removed before the track info fields are filled, and dialog 2 is shown only
     * after showingTrackInfo is set.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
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
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
