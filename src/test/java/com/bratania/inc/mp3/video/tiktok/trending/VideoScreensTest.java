/*
 * Opens the YouTube screens from the home list, lets YouTubeService's worker fetch feeds through
 * OutsideHosts, then checks the rows, the ItemsTable rows, toasts and started intents. A fresh
 * OutsideHosts is started before each test and stopped after it; some tests stop it early so every
 * request fails on a closed port. The static helpers open, awaitFeeds, rows and assertTitles are
 * used in that order by most tests, and item builds a stored row to seed the provider before a
 * screen opens.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratania.inc.mp3.video.tiktok.trending.YouTubeContract.ItemsTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.GregorianCalendar;

import stubs.OutsideHosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoScreensTest {

    private OutsideHosts hosts;

    @Before
    public void startOutsideHosts() {
        hosts = OutsideHosts.start();
    }

    @After
    public void stopOutsideHosts() {
        hosts.stop();
    }

    /** Launches the app and taps the screen's row on the home screen. */
    static Activity open(Class<? extends YouTubeActivityBase> screen) {
        Activity home = Host.launch().get();
        // The screen's position in the home list is its class name's index in home_screen_classes,
        // so that array must list the rows in the same order.
        String[] classes = home.getResources().getStringArray(R.array.home_screen_classes);
        shadowOf((ListView) home.findViewById(R.id.screens)).performItemClick(Arrays.asList(classes).indexOf(screen.getName()));
        // The tap only records an intent; the screen is the activity built from it.
        Activity opened = Host.startNextActivity().get();
        awaitFeeds();
        return opened;
    }

    /** Waits until YouTubeService's worker has done the feeds it was given, and the screens have heard. */
    static void awaitFeeds() {
        // An IntentService names its worker thread IntentService[<name>]. Idling that looper runs
        // the queued feed work on the calling thread, and idling the main looper afterwards
        // delivers what it posted to the screens.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("IntentService[YouTubeService]") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The screen's list, laid out as the window shows it. */
    static RecyclerView rows(Activity screen) {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measured at 480 by 1600 and laid out explicitly, so the adapter's items are bound as
        // child views that getChildAt can reach.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 1600);
        return rows;
    }

    static void assertTitles(Activity screen, String... titles) {
        RecyclerView rows = rows(screen);
        // The item count is compared first, so an extra or missing video fails before any title is
        // read. Children are in adapter order because the list is laid out from the top.
        assertEquals(titles.length, rows.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
    }

    @Test
    public void eachScreenOpensFromHomeAndShowsItsFeedsVideos() throws InterruptedException {
        Activity uploads = open(Youtube171596.class);
        assertTitles(uploads, "Morning Alarm Remix", "Funny Ringtone Mix", "Viral Beat Loop");
        View first = rows(uploads).getChildAt(0);
        assertEquals("A bright remix to wake up to.", ((TextView) first.findViewById(R.id.description)).getText().toString());
        // GregorianCalendar counts months from zero, so month index 2 is the third month. It is
        // formatted with the default date format, as the row shows it.
        assertEquals(DateFormat.getDateInstance().format(new GregorianCalendar(2024, 2, 1).getTime()),
                ((TextView) first.findViewById(R.id.date)).getText().toString());
        ImageView thumbnail = (ImageView) first.findViewById(R.id.thumbnail);
        // The thumbnail arrives asynchronously. The loop waits up to 250 rounds of 20 ms, about 5
        // seconds, idling the main looper each time, until a BitmapDrawable is set; 16 is the
        // expected width of the served image.
        for (int i = 0; i < 250 && !(thumbnail.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(16, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());

        assertTitles(open(Youtube171597.class), "Slow Motion Edit", "Funny Ringtone Mix", "Dance Challenge Song");
        // The search also finds the channel itself, which is no video.
        assertTitles(open(Youtube171598.class), "Dance Challenge Song", "Slow Motion Edit");
    }

    static SwipeRefreshLayout.OnRefreshListener refreshListener(SwipeRefreshLayout swipe) throws ReflectiveOperationException {
        // SwipeRefreshLayout keeps its listener in the private field mListener with no getter.
        // Reading it by reflection lets the test call onRefresh as a real pull would, and this
        // depends on the support library keeping that field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) listener.get(swipe);
    }

    @Test
    public void pullToRefreshRunsTheServiceAgainAndTheIndicatorStops() throws ReflectiveOperationException {
        Activity screen = open(Youtube171597.class);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen.findViewById(R.id.swipe_container);
        // A pull that the layout takes as a refresh: the indicator shows and its listener runs.
        swipe.setRefreshing(true);
        refreshListener(swipe).onRefresh();
        // The indicator must still be on straight after onRefresh, since the service has only been
        // started at this point.
        assertTrue(swipe.isRefreshing());
        // peekNextStartedService reads the recorded intent without removing it.
        assertEquals(YouTubeService.class.getName(), shadowOf(Host.app()).peekNextStartedService().getComponent().getClassName());
        Host.settle();
        awaitFeeds();
        // The indicator goes off only once the service has run and the screen has heard the
        // result.
        assertFalse(swipe.isRefreshing());
        assertTitles(screen, "Slow Motion Edit", "Funny Ringtone Mix", "Dance Challenge Song");

        // The options menu's refresh item is expected to start YouTubeService as well.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertEquals(YouTubeService.class.getName(), shadowOf(Host.app()).peekNextStartedService().getComponent().getClassName());
    }

    @Test
    public void tappingAVideoOpensItsWatchPage() {
        Activity screen = open(Youtube171598.class);
        // The second row of this screen is expected to open its watch page with ACTION_VIEW.
        rows(screen).getChildAt(1).performClick();
        Intent watch = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        assertEquals("https://www.youtube.com/watch?v=dance000002", watch.getDataString());
    }

    @Test
    public void withTheOutsideHostsDownTheScreenShowsTheServicesErrorToast() {
        // Stopping before open makes every request fail on the closed port. The screen must then
        // show the no_data_connection toast and an empty list.
        hosts.stop();
        Activity screen = open(Youtube171596.class);
        assertEquals(screen.getString(R.string.no_data_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(screen).getAdapter().getItemCount());
    }

    @Test
    public void aRefreshThatFailsKeepsTheStoredVideos() {
        // A row seeded before the screen opens. With the fetch failing, it must stay the screen's
        // only item.
        Host.app().getContentResolver().insert(ItemsTable.CONTENT_URI, item(171596, "trend000009", "Stored video"));
        hosts.stop();
        assertTitles(open(Youtube171596.class), "Stored video");
    }

    @Test
    public void aRefreshUpdatesTheStoredVideosAndDropsThoseNoLongerInTheFeed() {
        ContentResolver resolver = Host.app().getContentResolver();
        // Two rows for channel 171597, one of them no longer in the feed, plus one row of channel
        // 171596. After the refresh, the three feed rows and the other channel's untouched row
        // give 4.
        resolver.insert(ItemsTable.CONTENT_URI, item(171597, "dance000002", "Old title"));
        resolver.insert(ItemsTable.CONTENT_URI, item(171597, "gone0000001", "Removed video"));
        resolver.insert(ItemsTable.CONTENT_URI, item(171596, "trend000009", "Other screen's video"));
        open(Youtube171597.class);
        // Sorting by CHANNEL_ID and then POSITION puts channel 171596's row first and the
        // refreshed channel's position 0 second.
        Cursor stored = resolver.query(ItemsTable.CONTENT_URI, null, null, null, ItemsTable.CHANNEL_ID + ", " + ItemsTable.POSITION);
        assertEquals(4, stored.getCount());
        stored.moveToFirst();
        assertEquals("Other screen's video", stored.getString(stored.getColumnIndexOrThrow(ItemsTable.TITLE)));
        stored.moveToNext();
        assertEquals("Slow Motion Edit", stored.getString(stored.getColumnIndexOrThrow(ItemsTable.TITLE)));
        // Refreshed rows carry the refresh date from DateUtils, replacing the seeded LAST_UPDATE.
        assertEquals(DateUtils.getRefreshDate(), stored.getString(stored.getColumnIndexOrThrow(ItemsTable.LAST_UPDATE)));
        stored.close();
    }

    static ContentValues item(long channelId, String videoId, String title) {
        // One ItemsTable row at position 0 with an old LAST_UPDATE, and a thumbnail URL built from
        // the video id.
        ContentValues values = new ContentValues();
        values.put(ItemsTable.CHANNEL_ID, channelId);
        values.put(ItemsTable.VIDEO_ID, videoId);
        values.put(ItemsTable.TITLE, title);
        values.put(ItemsTable.PUBLISHED_AT, "2023-12-31T00:00:00Z");
        values.put(ItemsTable.THUMBNAIL_URL, "http://i.ytimg.com/vi/" + videoId + "/mqdefault.png");
        values.put(ItemsTable.POSITION, 0);
        values.put(ItemsTable.LAST_UPDATE, "2000-01-01");
        return values;
    }

    @Test
    public void aScreenRefreshesItsFeedByItselfOnceADay() {
        // The first open fetches and records the day's refresh. After clearing the table, a second
        // open shows nothing, because it does not fetch again on the same day.
        open(Youtube171597.class);
        Host.app().getContentResolver().delete(ItemsTable.CONTENT_URI, null, null);
        assertTitles(open(Youtube171597.class));
        // Backdating key 171597 in REFRESH_DATES makes the next open fetch again; commit writes it
        // at once, before the screen reads it.
        Host.app().getSharedPreferences(YouTubeActivityBase.REFRESH_DATES, 0).edit().putString("171597", "2000-01-01").commit();
        assertTitles(open(Youtube171597.class), "Slow Motion Edit", "Funny Ringtone Mix", "Dance Challenge Song");
    }

    @Test
    public void aThumbnailCappedByAnAncestorThatIsNotAboveItMeasuresInTheWindow() {
        Activity screen = Host.launch().get();
        // parentViewId names the home screen's title view, which is not an ancestor of the
        // thumbnail. With widthRatio 0.5 and an exact 200 by 200 spec, the thumbnail must keep its
        // full 200 width.
        AspectRatioImageView thumbnail = new AspectRatioImageView(screen, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.parentViewId, "@id/title").addAttribute(R.attr.widthRatio, "0.5").build());
        ((ViewGroup) screen.findViewById(android.R.id.content)).addView(thumbnail);
        int exactly200 = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        thumbnail.measure(exactly200, exactly200);
        assertEquals(200, thumbnail.getMeasuredWidth());
    }
}
