/*
 * Entries are kept in a LinkedHashMap, so toBytes writes them in insertion order and fromBytes
 * rebuilds that same order. Readers never add an entry: an unknown URI reads as CacheItem.empty().
 * Writers go through entry, which creates a CacheItem on the first write for a URI. Status changes
 * go to the single StatusListener set by setCallback, which is called outside the lock.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by track URI. Its methods are synchronized, as the screens' sync tasks call
 * them from a background thread. toBytes and fromBytes give the form that is parcelled and saved.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
    /** Stands for "no map loaded"; AudioCacheService.onCreate replaces it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Written first by toBytes; fromBytes refuses any other value, so a change to the record
     * layout needs a new number.
     */
    private static final int VERSION = 1;

    /**
     * Touched only under this map's lock, or in fromBytes on a map no other thread has yet.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * At most one listener; a later setCallback replaces it, and null removes it.
     */
    private StatusListener callback;

    public AudioCacheMap() {
    }

    @Override
    public synchronized CacheItem getItem(String fromPath) {
        CacheItem item = items.get(fromPath);
        // An unknown URI gets CacheItem.empty() rather than null, so isCached, getStatus and
        // getFilePath answer for any key without adding it.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized void setCallback(StatusListener callback) {
        this.callback = callback;
    }

    @Override
    public synchronized boolean contains(String fromPath) {
        return items.containsKey(fromPath);
    }

    @Override
    public synchronized boolean isCached(String fromPath) {
        return getItem(fromPath).downloaded;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String fromPath) {
        return getItem(fromPath).state;
    }

    @Override
    public synchronized String getFilePath(String fromPath) {
        return getItem(fromPath).path;
    }

    @Override
    public synchronized String getFileName(String fromPath) {
        // Keeps the part after the last separator: a stored path of
        // /dir/audio_cache/<hex>_song.mp3 gives <hex>_song.mp3.
        return new File(getFilePath(fromPath)).getName();
    }

    /** A file in the cache directory named after the URI's last segment, made unique by its hash. */
    @Override
    public String createFilePath(String fromPath) {
        // Takes the part after the last '/' and turns every character outside letters, digits,
        // dot, underscore and dash into '_': "My Song.mp3" becomes "My_Song.mp3". A URI that ends
        // in '/' gives an empty name.
        String name = fromPath.substring(fromPath.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hex hash of the whole URI keeps two URIs with the same last part apart, giving
        // <hex>_My_Song.mp3. The method touches no map state, so it takes no lock and stores
        // nothing.
        return getCacheDirPath() + "/" + Integer.toHexString(fromPath.hashCode()) + "_" + name;
    }

    @Override
    public void setStatus(String fromPath, CacheItem.CacheState status) {
        // The listener is read under the lock but called after the lock is released, so its code
        // runs without holding this map.
        StatusListener listener;
        synchronized (this) {
            entry(fromPath).state = status;
            listener = callback;
        }
        // Called on every set, even when the status is the same as before.
        if (listener != null)
            listener.onStatusChanged(fromPath, status);
    }

    @Override
    public synchronized void setPath(String fromPath, String path) {
        entry(fromPath).path = path;
    }

    @Override
    public synchronized void setDownloaded(String fromPath, boolean downloaded) {
        entry(fromPath).downloaded = downloaded;
    }

    @Override
    public synchronized void setProgress(String fromPath, int progress) {
        entry(fromPath).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String fromPath, int progress, CacheItem.CacheState status) {
        // Two separate locked steps, not one: another thread can see the new progress with the old
        // status between them.
        setProgress(fromPath, progress);
        setStatus(fromPath, status);
    }

    /** The app's own folder on the shared storage, where the user can see and remove the files. */
    @Override
    public String getCacheDirPath() {
        // Depends only on the shared storage root, so every map gives the same folder; the folder
        // is not created here.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.bratania.inc.mp3.video.tiktok.trending/files/audio_cache").getPath();
    }

    /**
     * Callers hold the lock, except fromBytes, which fills a map that no other thread has yet.
     */
    private CacheItem entry(String fromPath) {
        CacheItem item = items.get(fromPath);
        if (item == null) {
            item = new CacheItem();
            items.put(fromPath, item);
        }
        return item;
    }

    /**
     * Layout: int VERSION, int entry count, then for each entry its URI, state name, downloaded
     * flag, path and progress, in the exact order that fromBytes reads them back.
     */
    public synchronized byte[] toBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(VERSION);
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                // The state is stored by name, so reordering CacheState keeps old files readable,
                // but a renamed or removed constant makes valueOf fail on load.
                out.writeUTF(item.state.name());
                out.writeBoolean(item.downloaded);
                // writeUTF needs a non-null string.
                out.writeUTF(item.path);
                out.writeInt(item.progress);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);  // a byte array does not fail
        }
        return bytes.toByteArray();
    }

    /** Throws IOException or IllegalArgumentException when the bytes are not a saved map. */
    public static AudioCacheMap fromBytes(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // A file written with another version number is refused rather than misread.
        if (in.readInt() != VERSION)
            throw new IOException("unknown cache format");
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less gives an empty map; bytes that end early make the reads throw
        // EOFException, an IOException.
        for (int n = in.readInt(); n > 0; --n) {
            // A repeated URI reuses its entry, so the last record for it wins.
            CacheItem item = map.entry(in.readUTF());
            // valueOf throws IllegalArgumentException on an unknown name, which AudioCacheLoader
            // treats as an unreadable file.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.path = in.readUTF();
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcelled as one byte array in the saved form, so the callback does not travel with the
        // map.
        dest.writeByteArray(toBytes());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                // createByteArray returns the array that writeToParcel wrote.
                return fromBytes(source.createByteArray());
            } catch (IOException e) {
                // Bytes that are not a saved map fail as IllegalStateException; an
                // IllegalArgumentException from valueOf passes through unchanged.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
