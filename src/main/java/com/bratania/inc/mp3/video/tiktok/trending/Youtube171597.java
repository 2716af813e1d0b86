/*
 * A video list screen on YouTubeActivityBase for one configured feed, using a title-only 16:9 row
 * and a title binding helper. Its feed URL and titles come from string resources, and the sizing
 * values tell the base class how to lay out the grid. Pulling the swipe_container view calls
 * refreshFeed(true), while the base class turns the spinner on and off through startRefreshing and
 * stopRefreshing.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Youtube171597 extends YouTubeActivityBase {

    /**
     * One helper for all instances of this screen, made lazily on the first getItemBindingUtils
     * call.
     */
    private static TitleBindingUtils cachedBindingUtils;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Null when the layout lacks swipe_container, which turns the refresh methods into no-ops.
     */
    private SwipeRefreshLayout refreshLayout;

    @Override
    protected final String getFeedUrl() {
        // The service chooses its parser from this URL's last path segment.
        return getString(R.string.Youtube171597_youtube_feed_url);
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
        // Rows use the title-only layout at a 16:9 ratio, matching the title binding helper.
        return new VideoAdapter(this, R.layout.list_4x3_title_01, "16:9");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Youtube171597_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "YouTube";
    }

    @Override
    protected float getDecorationSize() {
        // Decoration size 4 and type 1 are passed to the base class as they are.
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
            cachedBindingUtils = new TitleBindingUtils();
        }

        return cachedBindingUtils;
    }

    @Override
    protected int getLayoutColumns() {
        // Grid sizing used by the base class: 4 columns, 4 spans in portrait and 5 in landscape,
        // minimum span size 180, maximum span size 0f and style 0.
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
        // Uses the static checker shared by all instances, with the "material" key.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Youtube171597_activity_title);

        // Returns null unless the content view is already set, in which case pull-to-refresh is
        // never hooked up.
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    // A pull gesture calls refreshFeed with true.
                    Youtube171597.this.refreshFeed(true);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu is inflated before the superclass call so its items are present when the
        // superclass handles the menu.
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
        // onCreate looks up swipe_container in this layout.
        setContentView(R.layout.youtube_main);
    }
}
