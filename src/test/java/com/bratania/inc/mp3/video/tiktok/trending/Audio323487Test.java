package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.OutsideHosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Audio323487 where its paths differ from the other screens': opened from home, on its own track data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")   // tall enough for all four rows
public class Audio323487Test {

    private static final int REMOTE = 2, STREAM = 3;

    private OutsideHosts hosts;
    private AudioService player;
    private Audio323487 screen;
    private RecyclerView recycler;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        hosts = OutsideHosts.start();
        Host.bindable(AudioCacheService.class);
        player = Host.bindable(AudioService.class);
    }

    @After
    public void tearDown() {
        hosts.stop();
    }

    private void open() {
        Activity home = Host.launch().get();
        String[] classes = home.getResources().getStringArray(R.array.home_screen_classes);
        shadowOf((ListView) home.findViewById(R.id.screens)).performItemClick(Arrays.asList(classes).indexOf(Audio323487.class.getName()));
        screen = (Audio323487) Host.startNextActivity().get();
        recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        until(() -> recycler.getAdapter() != null && recycler.getChildCount() == 4);
    }

    private static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            Host.settle();
        }
    }

    private View row(int position) {
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowState(int position) {
        return ((TextView) row(position).findViewById(R.id.row_state)).getText().toString();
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
        fail(screen.getString(title) + " not offered");
    }

    @Test
    public void openedFromHomeATappedTrackPlays() {
        open();
        row(1).performClick();
        until(() -> player.isPlaying());
        assertEquals("Sound 1.2", player.getCurrentItem().title);
        assertEquals("Sound 1.2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertTrue(screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsSongAndStatus() {
        open();
        choose(STREAM, R.string.audio_context_menu_track_info);
        until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("DJ Trend - Summer Loop, Part 2"));
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString().contains("Current listeners: 14 (11 unique)"));
    }

    @Test
    public void aRemoteTrackIsDownloadedAndDeletedInTheScreensOwnCache() {
        final List<String> loaded = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded.add(intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FILENAME"));
            }
        }, filter);
        open();
        until(() -> !loaded.isEmpty());
        assertEquals(Arrays.asList("Audio323487_cache.dat"), loaded);
        choose(REMOTE, R.string.audio_context_menu_download);
        until(() -> rowState(REMOTE).equals(screen.getString(R.string.audio_row_downloaded)));
        choose(REMOTE, R.string.audio_context_menu_delete);
        until(() -> rowState(REMOTE).isEmpty());
    }
}
