package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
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

/** What Audio324331 does on its own paths, opened from the home screen on its own track data. */
@RunWith(RobolectricTestRunner.class)
public class Audio324331Test {

    private static final int REMOTE = 2, STREAM = 3;

    private OutsideHosts hosts;
    private AudioService player;
    private Audio324331 screen;
    private RecyclerView recycler;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        hosts = OutsideHosts.start();
        Host.bindable(AudioCacheService.class);
        player = Host.bindable(AudioService.class);
        Activity home = Host.launch().get();
        String[] classes = home.getResources().getStringArray(R.array.home_screen_classes);
        shadowOf((ListView) home.findViewById(R.id.screens)).performItemClick(Arrays.asList(classes).indexOf(Audio324331.class.getName()));
        screen = (Audio324331) Host.startNextActivity().get();
        recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        until(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 4);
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

    /** The row, scrolled into view. */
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
    public void aTappedTrackPlaysAndGoToCurrentTrackScrollsToIt() {
        row(STREAM).performClick();
        until(() -> player.isPlaying());
        assertEquals("Radio 6", player.getCurrentItem().title);
        ((LinearLayoutManager) recycler.getLayoutManager()).scrollToPosition(0);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        Host.settle();
        assertNotNull(recycler.findViewHolderForAdapterPosition(STREAM));
    }

    @Test
    public void aStreamsTrackInfoCountsItsUniqueListeners() {
        choose(STREAM, R.string.audio_context_menu_track_info);
        until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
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
