/*
 * Points a MediaMetadataRetriever at a remote URL and leaves tag reading and release to the base
 * class's readTags.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file from its URL. */
public class DownloadInfoTask extends InfoLoadTask<String> {

    public DownloadInfoTask(OnPodcastInfoEventListener listener) {
        super(listener, null);
    }

    public DownloadInfoTask(TrackInfoListener listener) {
        super(null, listener);
    }

    @Override
    DownloadResult load(String url) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // If setting the source fails, the retriever is released here because readTags, which
        // releases it otherwise, is never reached; the rethrown exception becomes the base task's
        // error.
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
        } catch (RuntimeException e) {
            retriever.release();
            throw e;
        }
        return readTags(retriever);
    }
}
