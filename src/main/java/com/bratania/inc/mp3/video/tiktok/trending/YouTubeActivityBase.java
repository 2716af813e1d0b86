/*
 * An abstract activity for one feed screen. onCreate picks a list or grid layout and optional
 * spacing from the subclass getters, shows the rows stored under the screen's channel id, and
 * registers a receiver for the service's feed broadcasts. onResume asks for a refresh, which is
 * skipped when today's date is already recorded for the channel. When the service reports this
 * screen's feed URL as processed, the receiver stops the indicator and queries the rows again.
 * createAdapter must return a VideoAdapter, because showItems and onDestroy cast to it.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.bratania.inc.mp3.video.tiktok.trending.YouTubeContract.ItemsTable;

/**
 * Base of the video screens: shows the stored videos of the screen's feed and has YouTubeService
 * refresh them, by itself once a day and whenever the user asks.
 */
public abstract class YouTubeActivityBase extends AndromoActivity {

    static final String ACTION_FEED_STARTING = "com.bratania.inc.mp3.video.tiktok.trending.intent.action.FEED_STARTING";
    static final String ACTION_FEED_PROCESSED = "com.bratania.inc.mp3.video.tiktok.trending.intent.action.FEED_PROCESSED";
    /**
     * The name of the SharedPreferences file that maps a channel id, as text, to a refresh date;
     * this class only reads it.
     */
    static final String REFRESH_DATES = "com.bratania.inc.mp3.video.tiktok.trending.YouTubeRefreshDates";

    /**
     * Set in onCreate before showItems first uses it.
     */
    private RecyclerView.Adapter adapter;

    /** Shows the indicator when the service starts on this screen's feed, and the videos when it is done. */
    private final BroadcastReceiver feedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every screen gets the broadcasts for every feed; only those whose URL extra equals
            // this screen's feed URL do anything.
            if (getFeedUrl().equals(intent.getStringExtra("URL"))) {
                // The STARTING extra decides the branch, not the action, and a missing extra
                // counts as done.
                if (intent.getBooleanExtra("STARTING", false)) {
                    startRefreshing();
                } else {
                    stopRefreshing();
                    showItems();
                }
            }
        }
    };

    protected abstract String getFeedUrl();

    protected abstract void startRefreshing();

    protected abstract void stopRefreshing();

    protected abstract RecyclerView.Adapter createAdapter();

    public abstract ItemBindingUtils getItemBindingUtils();

    protected abstract float getDecorationSize();

    protected abstract int getDecorationType();

    protected abstract int getLayoutColumns();

    protected abstract int getLayoutStyle();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract float getLayoutMinSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        // Style 0 is a list, style 1 a grid of getLayoutColumns() columns.
        recycler.setLayoutManager(getLayoutStyle() == 1 ? new GridLayoutManager(this, getLayoutColumns()) : new LinearLayoutManager(this));
        // Type 1 puts getDecorationSize() dp on every side of each row, so a size of 4 at density
        // 2.0 gives 8 px; any other type adds no spacing.
        if (getDecorationType() == 1) {
            final int space = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density);
            recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(space, space, space, space);
                }
            });
        }
        adapter = createAdapter();
        recycler.setAdapter(adapter);
        // Rows that are already stored show at once, before any refresh.
        showItems();

        IntentFilter filter = new IntentFilter(ACTION_FEED_STARTING);
        filter.addAction(ACTION_FEED_PROCESSED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered here and unregistered in onDestroy, so broadcasts reach the screen for its
        // whole life, also while it is paused.
        registerReceiver(feedReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, but refreshFeed returns early once the feed has today's date.
        refreshFeed(false);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(feedReceiver);
        ((VideoAdapter) adapter).swapCursor(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            refreshFeed(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Has YouTubeService fetch the feed. Unless the user asked, only when the feed has not been
     * refreshed today.
     */
    protected void refreshFeed(boolean userInitiated) {
        String today = DateUtils.getRefreshDate();
        // The date is read with the channel id as a string key; with no entry the comparison fails
        // and the refresh goes ahead.
        if (!userInitiated && today.equals(getSharedPreferences(REFRESH_DATES, Context.MODE_PRIVATE).getString(String.valueOf(getChannelId()), null))) {
            return;
        }
        startService(new Intent(this, YouTubeService.class).putExtra("URL", getFeedUrl())
                .putExtra("CHANNEL_ID", getChannelId()).putExtra("REMOVE_ITEMS_NOT_IN_FEED", true));
    }

    /** The id under which this screen's videos and refresh date are stored: the screen's number. */
    private long getChannelId() {
        // Keeps only the digits of the simple class name, so "Video42" gives 42; a name with no
        // digits throws NumberFormatException.
        return Long.parseLong(getClass().getSimpleName().replaceAll("\\D", ""));
    }

    /**
     * Queries on the calling thread, ordered by POSITION so rows keep their feed order; the
     * adapter closes the cursor this replaces.
     */
    private void showItems() {
        ((VideoAdapter) adapter).swapCursor(getContentResolver().query(ItemsTable.CONTENT_URI, null,
                ItemsTable.CHANNEL_ID + " = ?", new String[] {String.valueOf(getChannelId())}, ItemsTable.POSITION));
    }
}
