package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.OutsideHosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What Audio324333 does on its own paths, opened from the home screen on its own track data. */
@RunWith(RobolectricTestRunner.class)
public class Audio324333Test {

    private static final int REMOTE = 2, STREAM = 3;

    private OutsideHosts hosts;
    private AudioCacheService cache;
    private AudioService player;
    private Audio324333 screen;
    private RecyclerView recycler;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        hosts = OutsideHosts.start();
        cache = Host.bindable(AudioCacheService.class);
        player = Host.bindable(AudioService.class);
    }

    @After
    public void tearDown() {
        hosts.stop();
    }

    private void open() {
        Activity home = Host.launch().get();
        String[] classes = home.getResources().getStringArray(R.array.home_screen_classes);
        shadowOf((ListView) home.findViewById(R.id.screens)).performItemClick(Arrays.asList(classes).indexOf(Audio324333.class.getName()));
        screen = (Audio324333) Host.startNextActivity().get();
        recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        until(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 4);
    }

    private static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Host.settle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The row, scrolled into view. */
    private View row(int position) {
        recycler.scrollToPosition(position);
        Host.settle();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Chooses the item with the title from the row's context menu, as a long press offers it. */
    private void choose(int position, int title) {
        ContextMenu menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(menu.getItem(i));
                Host.settle();
                return;
            }
        }
        fail(screen.getString(title) + " is not offered");
    }

    /** Whether the time shows at each of the next three half-second blinks. */
    private String timeShown() {
        String shown = "";
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            shown += screen.findViewById(R.id.time_current).getVisibility() == View.VISIBLE ? "+" : "-";
        }
        return shown;
    }

    @Test
    public void aTappedTrackPlaysAndItsTimeBlinksOnlyWhilePaused() {
        open();
        row(1).performClick();
        until(() -> player.isPlaying());
        assertEquals("Sound 8.2", player.getCurrentItem().title);
        assertEquals("+++", timeShown());
        screen.findViewById(R.id.pause).performClick();
        Host.settle();
        assertTrue(player.isPaused());
        assertEquals("-+-", timeShown());
        screen.findViewById(R.id.play).performClick();
        until(() -> player.isPlaying());
        assertEquals("+++", timeShown());
    }

    @Test
    public void aStreamsTrackInfoShowsItsSongAndListeners() {
        open();
        choose(STREAM, R.string.audio_context_menu_track_info);
        until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("DJ Trend - Summer Loop, Part 2"));
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString().contains("Current listeners: 14 (11 unique)"));
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        // A host that sends the track slowly, so that its download is still running when cancelled.
        CountDownLatch done = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 1 << 20);
            try (OutputStream body = exchange.getResponseBody()) {
                while (!done.await(20, TimeUnit.MILLISECONDS)) {
                    body.write(new byte[1024]);
                }
            } catch (IOException | InterruptedException e) {
                // the downloader hung up
            }
        });
        slow.start();
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", String.valueOf(slow.getAddress().getPort()));
        try {
            open();
            String uri = screen.getResources().getStringArray(R.array.Audio324333_track_files)[REMOTE];
            choose(REMOTE, R.string.audio_context_menu_download);
            until(() -> cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
            choose(REMOTE, R.string.audio_context_menu_cancel_download);
            until(() -> cache.getStatus(uri) != CacheItem.CacheState.DOWNLOADING);
            assertFalse(cache.isCached(uri));
        } finally {
            done.countDown();
            slow.stop(0);
            System.setProperty("http.proxyPort", port);
        }
    }
}
