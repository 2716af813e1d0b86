package com.bratania.inc.mp3.video.tiktok.trending;

/**
 * A TrackInfoListener that shows the track info, if any, in a dialog.
 */
final class Audio324130_TrackInfoShower implements TrackInfoListener {
    final /* synthetic */ Audio324130 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio324130_TrackInfoShower(Audio324130 audio324130, AudioItem audioItem) {
        this.this$0 = audio324130;
        this.val$item = audioItem;
    }

    @Override // TrackInfoListener
    public final void onTrackInfo(TrackInfo trackInfo) {
        Audio324130 audio324130 = this.this$0;
        audio324130.removeDialog(3);
        // Clears earlier info first so nothing from a previous track lingers.
        Audio324130.clearTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null trackInfo still opens the dialog, with the item's title and description and blank
        // artist, album and year.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio324130.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio324130.refreshTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
