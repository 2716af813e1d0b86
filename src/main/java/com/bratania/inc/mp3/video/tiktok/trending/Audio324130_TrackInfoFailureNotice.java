package com.bratania.inc.mp3.video.tiktok.trending;

import android.widget.Toast;

final class Audio324130_TrackInfoFailureNotice implements Runnable {
    final /* synthetic */ Audio324130 this$0;

    Audio324130_TrackInfoFailureNotice(Audio324130 audio324130) {
        this.this$0 = audio324130;
    }

    @Override // Runnable
    public final void run() {
        Audio324130 audio324130 = this.this$0;
        audio324130.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
