/*
 * Shows each track of a playlist as one row. setPlaylist and setCache swap in new sources and
 * redraw every row. onBindViewHolder reads the playlist's current index and player state to mark
 * the current row, then adds the cache's download state to the row's state line. RowHolder passes
 * taps and long presses to the screen's two listeners, keyed by adapter position.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each from the screen's row layout, with the current track
 * and its playback state marked, and a remote track's download state once the screen hands over
 * its cache. A tap on a row and a long press (its context menu) go to the screen by row position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** Told which row was tapped. */
    public interface OnItemActionListener {
        void onItemClicked(int position);
    }

    /** Fills the context menu of the row long-pressed. */
    public interface OnContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemActionListener itemListener;
    private final OnContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null. getItemCount then reports 0 rows, so onBindViewHolder never runs against a null
     * playlist.
     */
    private Playlist playlist;
    /**
     * Stays null until the screen calls setCache. Until then downloadState returns 0, so rows show
     * no download text.
     */
    private AudioCache cache;

    public PlaylistAdapter(Context context, OnItemActionListener itemListener, OnContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn because both the entries and the current index may have changed.
        notifyDataSetChanged();
    }

    /** The audio cache whose download states the rows show. */
    public void setCache(AudioCache cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Only the row at the playlist's current index counts as current. That row alone is bold
        // and activated.
        boolean current = playlist.isCurrentIndex(position);
        // A track with a null or empty title shows its uri instead.
        holder.title.setText(item.title == null || item.title.length() == 0 ? item.uri : item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.description.setVisibility(item.description == null || item.description.length() == 0 ? View.GONE : View.VISIBLE);
        // The player state name appears only on the current row, and only when playback isn't
        // Stopped. Every other row starts with an empty state text.
        String state = current && playlist.playerState != AudioService.PlaybackState.Stopped ? playlist.playerState.name() : "";
        int cacheState = downloadState(item);
        // A resource id of 0 means no download text. The " · " separator is added only when a
        // player state is already there, so a cached track on a non-current row shows just the
        // downloaded string.
        if (cacheState != 0) {
            state += (state.length() > 0 ? " · " : "") + context.getString(cacheState);
        }
        holder.state.setText(state);
        holder.state.setVisibility(state.length() == 0 ? View.GONE : View.VISIBLE);
        holder.itemView.setActivated(current);
    }

    /**
     * Returns a string resource id, or 0. With no cache, a track that isn't cacheable, or a live
     * stream, it gives 0 before the cache is asked. A cached uri gives the downloaded text.
     * Otherwise the status decides: DOWNLOADING or QUEUED map to their strings, and any other
     * status gives 0.
     */
    private int downloadState(AudioItem item) {
        if (cache == null || !item.isCacheable() || item.type.isLiveStream()) {
            return 0;
        } else if (cache.isCached(item.uri)) {
            return R.string.audio_row_downloaded;
        }
        CacheItem.CacheState state = cache.getStatus(item.uri);
        return state == CacheItem.CacheState.DOWNLOADING ? R.string.audio_row_downloading
                : state == CacheItem.CacheState.QUEUED ? R.string.audio_row_queued : 0;
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The adapter position is read at tap time, so it reflects any change to the list
            // since the row was bound.
            itemListener.onItemClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
