package com.bratania.inc.mp3.video.tiktok.trending;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a bundled asset, opened with AssetManager.openFd; the descriptor is closed. */
public class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor> {

    public AssetInfoTask(OnPodcastInfoEventListener listener) {
        super(listener, null);
    }

    public AssetInfoTask(TrackInfoListener listener) {
        super(null, listener);
    }

    @Override
    DownloadResult load(AssetFileDescriptor afd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (RuntimeException e) {
            retriever.release();
            throw e;
        } finally {
            afd.close();
        }
        return readTags(retriever);
    }
}
