package com.bratania.inc.mp3.video.tiktok.trending;

final class Audio324128$18 implements Runnable {
    final Audio324128 owner;
    final AudioItem item;

    Audio324128$18(Audio324128 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio324128.access$5100(owner);
        Audio324128.access$5300(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio324128.access$4900(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
