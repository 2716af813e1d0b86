package com.bratania.inc.mp3.video.tiktok.trending;

/**
 * A Runnable that shows the item's title and description in the track info dialog.
 */
final class Audio324130_ItemInfoShower implements Runnable {
    final /* synthetic */ Audio324130 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio324130_ItemInfoShower(Audio324130 audio324130, AudioItem audioItem) {
        this.this$0 = audio324130;
        this.val$item = audioItem;
    }

    @Override // Runnable
    public final void run() {
        Audio324130 audio324130 = this.this$0;
        audio324130.removeDialog(3);
        // Here refreshTrackInfoDialog runs before the new fields are set, while
        // updateTrackInfoViews runs after them.
        Audio324130.clearTrackInfo(this.this$0);
        Audio324130.refreshTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // Only the item's own title and description are shown. All other fields are blank.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio324130.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
