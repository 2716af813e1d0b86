/*
 * A track's identity is its uri, title and type (isSameAs); artist, album and year are not part of
 * it and stay writable for looked-up details. Type.parse picks the type from the playlist word,
 * and isWebUri decides caching and sharing. Parcelling writes every field in a fixed order that
 * CREATOR reads back.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is the asset path (relative to the playlist's folder), or the
 * http(s) address of a remote file or a live stream; it is also the audio cache's key.
 */
public class AudioItem implements Parcelable {

    /** What a track is, parsed from the playlist's track-type word ("asset", "file" or "stream"). */
    public enum Type {
        ASSET, REMOTE_FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * isLive and isStream give the same answer as isLiveStream: true only for LIVE_STREAM.
         */
        public boolean isLive() {
            return isLiveStream();
        }

        public boolean isStream() {
            return isLiveStream();
        }

        /** An unknown or missing word falls back to the uri: http(s) is a remote file, else an asset. */
        public static Type parse(final String word, final String uri) {
            // Case and outer spaces don't matter, so " Stream " gives LIVE_STREAM; Locale.US keeps
            // the lower-casing the same under every device locale.
            final String w = word == null ? "" : word.trim().toLowerCase(java.util.Locale.US);
            if ("stream".equals(w)) {
                return LIVE_STREAM;
            } else if ("file".equals(w)) {
                return REMOTE_FILE;
            } else if ("asset".equals(w)) {
                return ASSET;
            }
            return isWebUri(uri) ? REMOTE_FILE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    /**
     * Filled in after construction; left out of isSameAs.
     */
    public String artist;
    public String album;
    public String year;

    public AudioItem(final String uri, final String title, final String description, final Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that is the same as no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    static boolean isWebUri(final String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A file at a web address can be downloaded to the cache; callers leave live streams out. */
    public boolean isCacheable() {
        // Looks at the uri only, so a LIVE_STREAM item also answers true.
        return isWebUri(uri);
    }

    /** Web addresses (remote files and streams) go into shared text; assets don't. */
    public boolean isShareable() {
        return isWebUri(uri);
    }

    public boolean isSameAs(final AudioItem other) {
        // Null fields count as equal to null; the description and the looked-up details are
        // ignored.
        return other != null && equal(uri, other.uri) && equal(title, other.title) && type == other.type;
    }

    public static boolean areSame(final AudioItem a, final AudioItem b) {
        // Two nulls count as the same; a null against an item does not.
        return a == b || (a != null && a.isSameAs(b));
    }

    private static boolean equal(final String a, final String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // The order here must match the reads in CREATOR.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type is written by name and read back with valueOf.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // Java evaluates arguments left to right, so uri, title, description and type are read
            // in the order they were written.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
