package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.OutsideHosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Audio324128 where it differs from the other screens: its own manager, share text and cache join. */
@RunWith(RobolectricTestRunner.class)
public class Audio324128Test {

    private static final String[] TITLES = {"Sound 3.1", "Sound 3.2", "Sound 3.3", "Radio 3"};
    private static final int REMOTE = 2, STREAM = 3;

    private OutsideHosts hosts;
    private AudioService player;
    private Audio324128 screen;
    private RecyclerView recycler;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        hosts = OutsideHosts.start();
        Host.bindable(AudioCacheService.class);
        player = Host.bindable(AudioService.class);
        Activity home = Host.launch().get();
        String[] classes = home.getResources().getStringArray(R.array.home_screen_classes);
        shadowOf((ListView) home.findViewById(R.id.screens)).performItemClick(Arrays.asList(classes).indexOf(Audio324128.class.getName()));
        screen = (Audio324128) Host.startNextActivity().get();
        recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        until(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == TITLES.length);
    }

    @After
    public void tearDown() {
        hosts.stop();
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

    private View row(int position) {
        recycler.scrollToPosition(position);
        Host.settle();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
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

    @Test
    public void theScreenListsItsOwnTracksFromItsManagerAndPlaysATappedOne() {
        for (int i = 0; i < TITLES.length; i++) {
            assertEquals(TITLES[i], rowText(i, R.id.row_title));
        }
        row(STREAM).performClick();
        until(() -> player.isPlaying());
        assertEquals(TITLES[STREAM], player.getCurrentItem().title);
        assertEquals(TITLES[STREAM], ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        recycler.scrollToPosition(0);
        Host.settle();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        Host.settle();
        assertNotNull(recycler.findViewHolderForAdapterPosition(STREAM));
    }

    @Test
    public void shareNamesTheTrackAndItsAddress() {
        choose(REMOTE, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        String uri = screen.getResources().getStringArray(R.array.Audio324128_track_files)[REMOTE];
        assertEquals(screen.getString(R.string.listening_to, TITLES[REMOTE] + " " + uri), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatus() {
        choose(STREAM, R.string.audio_context_menu_track_info);
        until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("DJ Trend - Summer Loop, Part 2"));
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString().contains("Current listeners: 14 (11 unique)"));
    }

    @Test
    public void aRemoteTrackIsDownloadedAndDeletedThroughTheCache() {
        choose(REMOTE, R.string.audio_context_menu_download);
        until(() -> rowText(REMOTE, R.id.row_state).equals(screen.getString(R.string.audio_row_downloaded)));
        choose(REMOTE, R.string.audio_context_menu_delete);
        until(() -> rowText(REMOTE, R.id.row_state).isEmpty());
    }
}
