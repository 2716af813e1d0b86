/*
 * Runs a subclass's load on one source in the background and routes the outcome on the main thread
 * to whichever of the two listeners the subclass passed in. Subclasses call readTags from load; it
 * stores the tags in trackInfo for a TrackInfoListener and returns the shared empty
 * DownloadResult. The error field carries a load exception from the background thread to
 * onPostExecute.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The track-info tasks' base: reads one source in the background and hands what it found to its
 * listener on the main thread. A task built with a TrackInfoListener hands on the file's tags.
 */
public abstract class InfoLoadTask<Source> extends AsyncTask<Source, Void, DownloadResult> {

    private final OnPodcastInfoEventListener listener;
    private final TrackInfoListener trackInfoListener;
    /**
     * Stays null if load failed before readTags ran, and that null is then handed to the
     * TrackInfoListener.
     */
    private TrackInfo trackInfo;
    private Exception error;

    InfoLoadTask(OnPodcastInfoEventListener listener, TrackInfoListener trackInfoListener) {
        this.listener = listener;
        this.trackInfoListener = trackInfoListener;
    }

    /** Reads the source's info; throws when it can't be had. */
    abstract DownloadResult load(Source source) throws Exception;

    @Override
    protected DownloadResult doInBackground(Source... sources) {
        try {
            // Only the first source is loaded and extra execute arguments are ignored; with none,
            // the index exception is caught below and becomes the error.
            return load(sources[0]);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        // A TrackInfoListener takes precedence and gets only the tags, never the result or the
        // error.
        if (trackInfoListener != null) {
            trackInfoListener.onTrackInfo(trackInfo);
        } else if (result != null) {
            listener.onGotInfo(result);
        } else {
            listener.onInfoNotFound(error);
        }
    }

    @Override
    protected void onCancelled() {
        // Only the podcast listener hears of cancellation; a task built for a TrackInfoListener
        // stays silent.
        if (listener != null) {
            listener.onCancelled();
        }
    }

    /** Reads artist, album and year from a retriever whose data source is set, and releases it. */
    DownloadResult readTags(MediaMetadataRetriever retriever) {
        try {
            trackInfo = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // Nothing is left to free.
            }
        }
        // The tags travel in trackInfo, so the return value is only the non-null empty marker that
        // sends onPostExecute down the success path.
        return DownloadResult.empty();
    }
}
