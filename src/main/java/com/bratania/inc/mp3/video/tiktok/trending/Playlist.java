package com.bratania.inc.mp3.video.tiktok.trending;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An audio screen's list of tracks, in display order, with the current track and the shuffle and
 * repeat rules that pick the next and previous one. Playlists are made by a PlaylistExpander from
 * the screen's four string arrays, or read back by a PlaylistLoader from the file it saved.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** ONE_TRACK replays the track when it completes; ALL_TRACKS wraps around at the ends. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** Why the player moves on: the user asked, or the track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /** The screen's "AudioNNNNNN/playlist_..." name; it is also the tracks' folder in assets. */
    public String id;
    public String title;
    public String folder;
    /** The activity that shows the playlist. */
    public String className;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /** Not saved: the player's state is taken from the player again. */
    public transient AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** Details that the playlist managers carry over to a re-expanded copy, and that are saved with it. */
    public String description, copyright, author, version, category, imageUrl, artwork, source, sourceUrl, tag, settings, metadata, options, extras;
    public long lastModified, created, updated, createdAt, expiresAt, updatedAt, fetchedAt;
    /** When the tracks were expanded, in ms since the epoch; saving keeps it, so age is judged from it. */
    public long timestamp;
    public List<AudioItem> entries = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /** The shuffled play order (indices into entries); display order and indices stay as they are. */
    private int[] shuffleOrder;

    public int size() {
        return entries.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < size();
    }

    /** The track at the index, or null for an index that isn't in the list. */
    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? entries.get(index) : null;
    }

    public String getItemUri(final int index) {
        final AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** -1 while the list is empty. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index that isn't in the list is ignored. */
    public void setCurrentIndex(final int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(final int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(final AudioItem item) {
        for (int i = 0; i < size(); i++) {
            if (entries.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(final String uri) {
        for (int i = 0; i < size(); i++) {
            if (entries.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (the same id), whichever copy of it this is. */
    public boolean isSameAs(final Playlist other) {
        return other != null && (id == null ? this == other : id.equals(other.id));
    }

    /** The very same object. */
    public boolean isEqualTo(final Object other) {
        return this == other;
    }

    /** Both lists would play the same tracks in the same order. */
    public boolean hasSameOrder(final Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        final int[] order = playOrder();
        final int[] otherOrder = other.playOrder();
        for (int i = 0; i < order.length; i++) {
            if (!entries.get(order[i]).isSameAs(other.entries.get(otherOrder[i]))) {
                return false;
            }
        }
        return true;
    }

    /** Makes a new random play order that starts at the current track. */
    public void shuffle() {
        final List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (currentIndex >= 0) {
            Collections.swap(order, 0, order.indexOf(currentIndex));
        }
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = order.get(i);
        }
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.length != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        final int[] order = new int[size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private int playPosition(final int[] order) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order and tells whether there is one to play. A completed
     * track is played again under ONE_TRACK; at the end ALL_TRACKS wraps, otherwise it stays.
     */
    public boolean advance(final AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL) {
            return true;
        }
        final int[] order = playOrder();
        final int position = playPosition(order);
        if (position + 1 < order.length) {
            currentIndex = order[position + 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
        } else {
            return false;
        }
        return true;
    }

    /** Moves one track back in play order; at the start ALL_TRACKS wraps, otherwise it stays. */
    public boolean previous() {
        final int[] order = playOrder();
        final int position = playPosition(order);
        if (position > 0) {
            currentIndex = order[position - 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS && order.length > 0) {
            currentIndex = order[order.length - 1];
        } else {
            return false;
        }
        return true;
    }

    /** True when both arrays exist and hold tracks: such a list goes through the playlist manager. */
    public static boolean isExpandable(final Context context, final int typesResId, final int filesResId) {
        try {
            final Resources resources = context.getResources();
            return resources.getStringArray(typesResId).length > 0 && resources.getStringArray(filesResId).length > 0;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    /** Called before playlists are compared; a playlist needs no shared set-up, so there is nothing to do. */
    public static void ensureInitialized() {
    }

    /**
     * Builds a playlist: in an activity from the screen's string arrays (fromResources), in a
     * playlist manager from the arrays it read (expand). expand runs on a worker thread and stops
     * when cancel() comes from another.
     */
    public static class PlaylistExpander {
        public String playlistId;
        public String title;
        public String className;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
        public String description, copyright, author, version, category, imageUrl, artwork, source, sourceUrl, tag, settings, metadata, options, extras;
        public long lastModified, created, updated, createdAt, expiresAt, updatedAt, fetchedAt;
        public List<AudioItem> entries = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(final Context context) {
        }

        public PlaylistExpander(final String playlistId, final String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        /** Adds the tracks of the four string arrays; an array id that doesn't exist counts as empty. */
        public PlaylistExpander fromResources(final Context context, final int filesResId, final int titlesResId, final int descriptionsResId, final int typesResId) {
            return expand(strings(context, filesResId), strings(context, titlesResId), strings(context, descriptionsResId), strings(context, typesResId));
        }

        private static String[] strings(final Context context, final int resId) {
            try {
                return context.getResources().getStringArray(resId);
            } catch (Resources.NotFoundException e) {
                return new String[0];
            }
        }

        /** The tracks of four parallel arrays; a blank file is left out. */
        public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
            state = PlaylistLoader.LoadState.RUNNING;
            final List<AudioItem> tracks = new ArrayList<AudioItem>();
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                if (files[i] == null || files[i].trim().length() == 0) {
                    continue;
                }
                final String uri = files[i].trim();
                tracks.add(new AudioItem(uri, i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "",
                        AudioItem.Type.parse(i < types.length ? types[i] : null, uri)));
            }
            entries = tracks;
            if (!isCancelled()) {
                state = PlaylistLoader.LoadState.FINISHED;
            }
            return this;
        }

        /** The playlist gets every field of the same name; the id names its folder too. */
        public Playlist build() {
            final Playlist playlist = new Playlist();
            for (Field field : PlaylistExpander.class.getFields()) {
                try {
                    Playlist.class.getField(field.getName()).set(playlist, field.get(this));
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    // playlistId has no field of that name
                }
            }
            playlist.id = playlistId;
            playlist.folder = playlistId;
            playlist.entries = new ArrayList<AudioItem>(entries);
            playlist.currentIndex = entries.isEmpty() ? -1 : 0;
            playlist.timestamp = System.currentTimeMillis();
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }

    /**
     * Saves a playlist to an app-private JSON file, or loads one back with the time it was
     * expanded. A missing file throws FileNotFoundException; a file that can't be parsed leaves the
     * loader failed. Setting state to CANCELLED from another thread stops a load.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** The loaded playlist's expansion time, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        private void setState(final LoadState newState) {
            if (state != LoadState.CANCELLED) {
                state = newState;
            }
        }

        public void load(final Context context, final String filename) throws IOException {
            setState(LoadState.RUNNING);
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final InputStream in = context.openFileInput(filename);
            try {
                final byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                final Playlist loaded = new Playlist();
                for (Field field : savedFields()) {
                    final Class type = field.getType();
                    if (json.has(field.getName())) {
                        final String value = json.getString(field.getName());
                        field.set(loaded, type == long.class ? Long.valueOf(value) : type.isEnum() ? Enum.valueOf(type, value) : value);
                    }
                }
                final JSONArray items = json.getJSONArray("entries");
                for (int i = 0; i < items.length() && !isCancelled(); i++) {
                    final JSONObject o = items.getJSONObject(i);
                    final AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"), o.optString("description"), AudioItem.Type.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    loaded.entries.add(item);
                }
                loaded.setCurrentIndex(json.optInt("currentIndex", loaded.size() > 0 ? 0 : -1));
                playlist = loaded;
                timestamp = loaded.timestamp;
                setState(LoadState.FINISHED);
            } catch (JSONException | IllegalArgumentException | IllegalAccessException e) {
                setState(LoadState.FAILED);
            }
        }

        /** The playlist that load read, or null when it failed or was cancelled. */
        public Playlist read(final Context context) {
            return state == LoadState.FINISHED ? playlist : null;
        }

        public void save(final Context context, final String filename) throws IOException {
            setState(LoadState.RUNNING);
            final String text;
            try {
                final JSONObject json = new JSONObject();
                for (Field field : savedFields()) {
                    final Object value = field.get(playlist);
                    json.put(field.getName(), value instanceof Enum ? ((Enum) value).name() : value);
                }
                json.put("currentIndex", playlist.currentIndex);
                final JSONArray items = new JSONArray();
                for (AudioItem item : playlist.entries) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("type", item.type.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                text = json.put("entries", items).toString();
            } catch (JSONException | IllegalAccessException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            }
            final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            setState(LoadState.FINISHED);
        }

        /** The playlist's public fields of one value each (strings, times, modes); entries are saved apart. */
        private static List<Field> savedFields() {
            final List<Field> fields = new ArrayList<Field>();
            for (Field field : Playlist.class.getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers()) && field.getType() != List.class) {
                    fields.add(field);
                }
            }
            return fields;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }
}
