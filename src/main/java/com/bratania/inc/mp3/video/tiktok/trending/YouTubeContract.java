/*
 * Constants shared by the provider and its clients: the authority, the name and URI of the items
 * table, and its column names.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The stored videos of the feeds, served by YouTubeProvider.
 */
public final class YouTubeContract {

    public static final String AUTHORITY = "com.bratania.inc.mp3.video.tiktok.trending.youtube";

    private YouTubeContract() {
    }

    /** One row per video of a feed; a feed is known by its channel id. */
    public static final class ItemsTable implements BaseColumns {

        public static final String TABLE_NAME = "items";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        /**
         * Together with VIDEO_ID it picks out one row, so the same video can be stored once for
         * each channel.
         */
        public static final String CHANNEL_ID = "channel_id";
        public static final String VIDEO_ID = "video_id";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        /** ISO-8601, as the Data API gives it. */
        public static final String PUBLISHED_AT = "published_at";
        public static final String THUMBNAIL_URL = "thumbnail_url";
        /** The video's place in its feed. */
        public static final String POSITION = "position";
        /** The refresh date (DateUtils.getRefreshDate()) of the last refresh that held the video. */
        public static final String LAST_UPDATE = "last_update";

        private ItemsTable() {
        }
    }
}
