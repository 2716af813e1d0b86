package com.bratania.inc.mp3.video.tiktok.trending;

final class Audio323629$18 implements Runnable {
    final Audio323629 owner;
    final AudioItem item;

    Audio323629$18(Audio323629 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio323629.access$5100(owner);
        Audio323629.access$5300(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio323629.access$4900(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
