/*
 * Turns a Data API JSON answer into rows of the items table. Each parse method gets its URL
 * through fetch, which either returns the JSON or sets errorMessage and returns null.
 * parseChannels takes one more step: it builds a playlistItems URL from the channel's uploads
 * playlist and hands it to parsePlaylistItems. Every video found goes through store, which updates
 * the row for that channel and video or inserts a new one, with the item's index as its position
 * and today's refresh date.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.bratania.inc.mp3.video.tiktok.trending.YouTubeContract.ItemsTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a YouTube Data API v3 feed (channels, playlistItems or search) and stores its videos for
 * a channel id, each stamped with today's refresh date. On failure the parse methods return false
 * and errorMessage tells why.
 */
class YouTubeFeedLoader {

    /** The feed could not be fetched (no connection, no answer). */
    static final int ERROR_CONNECTION = 50;
    /** The feed URL names no known kind of feed. */
    static final int ERROR_FEED_TYPE = 51;
    /** The answer is not a feed. */
    static final int ERROR_RESPONSE = 52;

    /**
     * Tried in this order, and the first size that has a url is stored.
     */
    private static final String[] THUMBNAIL_SIZES = {"medium", "high", "standard", "maxres", "default"};

    Context context;
    /**
     * Holds the message of the last failure; a later success does not clear it.
     */
    String errorMessage;

    YouTubeFeedLoader(Context context) {
        this.context = context;
    }

    /** Sets errorMessage for an error code: one of the codes above, or an HTTP or API error code. */
    void setError(int code) {
        // The code is put into the youtube_feed_error string, for example 403 for a refused
        // request or ERROR_RESPONSE for an answer that is not a feed.
        errorMessage = context.getString(R.string.youtube_feed_error, code);
    }

    /** A channel's feed: its uploads playlist. */
    boolean parseChannels(Uri uri, long channelId, ContentResolver contentResolver) {
        JSONObject feed = fetch(uri);
        if (feed == null) {
            return false;
        }
        String uploads;
        try {
            // Only the first channel in items is used.
            uploads = feed.getJSONArray("items").getJSONObject(0).getJSONObject("contentDetails")
                    .getJSONObject("relatedPlaylists").getString("uploads");
        } catch (JSONException e) {
            // No such channel, or a feed URL whose part leaves out contentDetails.
            setError(ERROR_RESPONSE);
            return false;
        }
        // A path of /youtube/v3/channels becomes /youtube/v3/playlistItems. The old query is
        // dropped, part becomes snippet, and playlistId names the uploads playlist. A path that
        // does not end in channels is kept as it is.
        Uri.Builder playlist = uri.buildUpon().path(uri.getPath().replaceFirst("channels$", "playlistItems")).clearQuery()
                .appendQueryParameter("part", "snippet").appendQueryParameter("playlistId", uploads);
        // maxResults and key carry over when the channel URL had them; no other parameters do.
        for (String name : new String[] {"maxResults", "key"}) {
            if (uri.getQueryParameter(name) != null) {
                playlist.appendQueryParameter(name, uri.getQueryParameter(name));
            }
        }
        return parsePlaylistItems(playlist.build(), channelId, contentResolver);
    }

    boolean parsePlaylistItems(Uri uri, long channelId, ContentResolver contentResolver) {
        JSONObject feed = fetch(uri);
        if (feed == null) {
            return false;
        }
        JSONArray items = feed.optJSONArray("items");
        String today = DateUtils.getRefreshDate();
        // A missing items array stores nothing and still counts as success.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject snippet = items.optJSONObject(i).optJSONObject("snippet");
            JSONObject resource = snippet == null ? null : snippet.optJSONObject("resourceId");
            // The position is the index in this answer, skipped items included, so positions can
            // have gaps; store drops any item that has no video id or thumbnail.
            store(resource == null ? null : resource.optString("videoId", null), snippet, i, channelId, today, contentResolver);
        }
        return true;
    }

    /** Search results that are videos; channels and playlists found are left out. */
    boolean parseSearch(Uri uri, long channelId, ContentResolver contentResolver) {
        JSONObject feed = fetch(uri);
        if (feed == null) {
            return false;
        }
        JSONArray items = feed.optJSONArray("items");
        String today = DateUtils.getRefreshDate();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject id = items.optJSONObject(i).optJSONObject("id");
            // Only results whose id kind is youtube#video are stored, so a channel at index 0
            // leaves position 0 unused.
            if (id != null && "youtube#video".equals(id.optString("kind"))) {
                store(id.optString("videoId", null), items.optJSONObject(i).optJSONObject("snippet"), i, channelId, today, contentResolver);
            }
        }
        return true;
    }

    /** Updates the channel's row of the video, or adds one; a video without an id or thumbnail (private, deleted) is skipped. */
    private void store(String videoId, JSONObject snippet, int position, long channelId, String today, ContentResolver contentResolver) {
        JSONObject thumbnails = snippet == null ? null : snippet.optJSONObject("thumbnails");
        String thumbnail = null;
        // Stops at the first size whose object has a url.
        for (int i = 0; thumbnails != null && thumbnail == null && i < THUMBNAIL_SIZES.length; i++) {
            JSONObject size = thumbnails.optJSONObject(THUMBNAIL_SIZES[i]);
            thumbnail = size == null ? null : size.optString("url", null);
        }
        // This also covers a null snippet, because thumbnail then stays null; so snippet is not
        // null below.
        if (videoId == null || thumbnail == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(ItemsTable.CHANNEL_ID, channelId);
        values.put(ItemsTable.VIDEO_ID, videoId);
        // optString gives an empty string for a missing title, description or date.
        values.put(ItemsTable.TITLE, snippet.optString("title"));
        values.put(ItemsTable.DESCRIPTION, snippet.optString("description"));
        values.put(ItemsTable.PUBLISHED_AT, snippet.optString("publishedAt"));
        values.put(ItemsTable.THUMBNAIL_URL, thumbnail);
        values.put(ItemsTable.POSITION, position);
        values.put(ItemsTable.LAST_UPDATE, today);
        String where = ItemsTable.CHANNEL_ID + " = ? AND " + ItemsTable.VIDEO_ID + " = ?";
        // Update first and insert only when no row matched, which keeps one row for each channel
        // and video; rows missing from this answer stay as they are.
        if (contentResolver.update(ItemsTable.CONTENT_URI, values, where, new String[] {String.valueOf(channelId), videoId}) == 0) {
            contentResolver.insert(ItemsTable.CONTENT_URI, values);
        }
    }

    /** The feed's JSON, or null with the error set: an HTTP status other than 200, an API error or no answer. */
    private JSONObject fetch(Uri uri) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int status = connection.getResponseCode();
            // A non-200 answer is still read, from the error stream, so the API's error JSON can
            // supply its code; when getErrorStream is null the body stays empty.
            InputStream in = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            connection.disconnect();
            JSONObject feed;
            try {
                // An empty body, or one that is not JSON, becomes null here instead of throwing.
                feed = new JSONObject(body.toString("UTF-8"));
            } catch (JSONException e) {
                feed = null;
            }
            JSONObject error = feed == null ? null : feed.optJSONObject("error");
            if (error != null || status != HttpURLConnection.HTTP_OK) {
                // The API's error.code wins over the HTTP status: a 404 whose JSON error has code
                // 404 gives 404, while a 500 with an HTML body gives 500.
                setError(error != null ? error.optInt("code", status) : status);
            } else if (feed == null) {
                // Status 200, but the body was not JSON.
                setError(ERROR_RESPONSE);
            } else {
                return feed;
            }
        } catch (IOException e) {
            // Failed connections, the 15-second connect or read timeouts and read errors all end
            // here with ERROR_CONNECTION.
            setError(ERROR_CONNECTION);
        }
        return null;
    }
}
