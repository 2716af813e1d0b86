/*
 * A video list screen on YouTubeActivityBase that shows one configured feed as a wide grid. It
 * gives the base class the feed URL and titles from string resources, a VideoAdapter over the wide
 * grid cell at 16:9, a wide grid binding helper and grid sizing values with 2 columns and style 1.
 * Pulling the swipe_container view calls refreshFeed(true), and the base class shows and hides the
 * spinner through startRefreshing and stopRefreshing.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Youtube171598 extends YouTubeActivityBase {

    /**
     * Created once on first use and shared by all instances of this screen.
     */
    private static GridWideBindingUtils cachedBindingUtils;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Null if the layout has no swipe_container; the refresh methods then do nothing.
     */
    private SwipeRefreshLayout refreshLayout;

    @Override
    protected final String getFeedUrl() {
        // The service takes its parser choice from this URL's last path segment.
        return getString(R.string.Youtube171598_youtube_feed_url);
    }

    @Override
    protected final void stopRefreshing() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected final void startRefreshing() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Uses the wide grid cell layout, unlike the list rows of the other screens, at the same
        // 16:9 ratio.
        return new VideoAdapter(this, R.layout.grid_wide_01, "16:9");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Youtube171598_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "YouTube";
    }

    @Override
    protected float getDecorationSize() {
        // Decoration size 4 and type 1 are given to the base class without change.
        return 4;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if (cachedBindingUtils == null) {
            cachedBindingUtils = new GridWideBindingUtils();
        }

        return cachedBindingUtils;
    }

    @Override
    protected int getLayoutColumns() {
        // Only 2 columns here, with layout style 1. The other values match the sibling screens: 4
        // to 5 maximum spans by orientation, minimum span size 180, maximum span size 0f.
        return 2;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0f;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutStyle() {
        return 1;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Youtube171598_activity_title);

        // Found only when the layout is inflated by this point; otherwise no refresh listener is
        // attached.
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    // Refreshes with true on each user pull.
                    Youtube171598.this.refreshFeed(true);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Adds the list options menu before the superclass handles the menu.
        inflater.inflate(R.menu.youtube_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void setContentView() {
        // swipe_container is looked up in this layout during onCreate.
        setContentView(R.layout.youtube_main);
    }
}
