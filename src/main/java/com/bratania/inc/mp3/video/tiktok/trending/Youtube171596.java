/*
 * A video list screen on YouTubeActivityBase that shows one configured feed. It supplies the feed
 * URL and titles from string resources, a VideoAdapter with a title, description and date row at
 * 16:9, a grid binding helper and the grid sizing values the base class reads. Pulling the
 * swipe_container view calls refreshFeed(true), and the base class drives the spinner through
 * startRefreshing and stopRefreshing.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Youtube171596 extends YouTubeActivityBase {

    /**
     * Shared by every instance of this screen and created on the first getItemBindingUtils call,
     * so all instances bind items with one helper.
     */
    private static GridNoneBindingUtils cachedBindingUtils;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Stays null if the layout has no swipe_container; both refresh methods are then no-ops.
     */
    private SwipeRefreshLayout refreshLayout;

    @Override
    protected final String getFeedUrl() {
        // The service picks its parser from the last path segment of this URL.
        return getString(R.string.Youtube171596_youtube_feed_url);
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
        return new VideoAdapter(this, R.layout.list_4x3_title_desc_date_01, "16:9");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Youtube171596_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "YouTube";
    }

    @Override
    protected float getDecorationSize() {
        // Decoration size 4 and type 1 are handed to the base class, which decides how to apply
        // them.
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
            cachedBindingUtils = new GridNoneBindingUtils();
        }

        return cachedBindingUtils;
    }

    @Override
    protected int getLayoutColumns() {
        // Grid sizing read by the base class: 4 columns, 4 to 5 maximum spans by orientation,
        // minimum span size 180, maximum span size 0f and layout style 0.
        return 4;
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
        return 0;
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
        // Delegates to the shared static checker with this activity and the "material" key.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Youtube171596_activity_title);

        // Found only if the layout is already inflated when super.onCreate returns; otherwise
        // pull-to-refresh is never wired.
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    // A user pull calls refreshFeed with true.
                    Youtube171596.this.refreshFeed(true);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The list options menu is added before the superclass handles the menu.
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
        // This layout is where onCreate looks for swipe_container.
        setContentView(R.layout.youtube_main);
    }
}
