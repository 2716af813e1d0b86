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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.OutsideHosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What Audio324332 does on its own paths: opened from home, on its own tracks and info calls. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h720dp")
public class Audio324332Test {

    private static final int ASSET = 0, REMOTE = 2, STREAM = 3;

    private OutsideHosts hosts;
    private AudioService player;
    private Audio324332 screen;
    private RecyclerView recycler;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        hosts = OutsideHosts.start();
        Host.bindable(AudioCacheService.class);
        player = Host.bindable(AudioService.class);
        Activity home = Host.launch().get();
        String[] classes = home.getResources().getStringArray(R.array.home_screen_classes);
        shadowOf((ListView) home.findViewById(R.id.screens)).performItemClick(Arrays.asList(classes).indexOf(Audio324332.class.getName()));
        screen = (Audio324332) Host.startNextActivity().get();
        recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        until(() -> recycler.getAdapter() != null && recycler.getChildCount() == 4);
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
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            Host.settle();
        }
    }

    private String rowText(int position, int id) {
        return ((TextView) recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** Chooses the item with the title from the row's context menu; false when it is not offered. */
    private boolean choose(int position, int title) {
        ContextMenu menu = new ContextMenuBuilder(screen);
        recycler.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(menu.getItem(i));
                Host.settle();
                return true;
            }
        }
        return false;
    }

    private String trackInfo(int position, int id) {
        assertTrue(choose(position, R.string.audio_context_menu_track_info));
        until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog.findViewById(id);
        String text = view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        dialog.cancel();
        // Robolectric's showDialog prepares a dialog only when it creates it; Android prepares it at each show
        screen.removeDialog(2);
        return text;
    }

    @Test
    public void aTappedTrackPlaysAndGoToCurrentTrackFindsIt() {
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        until(() -> player.isPlaying());
        assertEquals("Sound 7.2", player.getCurrentItem().title);
        assertTrue(screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertNull("no 'no current track' toast", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoReadsTheStreamStatusAndShowsTheTitleAloneWhenItCannot() {
        assertEquals("A bundled sound", trackInfo(ASSET, R.id.description_text));
        assertTrue(trackInfo(STREAM, R.id.title_text).endsWith("DJ Trend - Summer Loop, Part 2"));
        assertTrue(trackInfo(STREAM, R.id.shoutcast_text).contains("Current listeners: 14 (11 unique)"));
        hosts.stop();
        assertEquals("", trackInfo(STREAM, R.id.shoutcast_text));
    }

    @Test
    public void aRemoteTrackIsDownloadedAndDeletedFromItsContextMenu() {
        assertFalse("a live stream is not downloaded", choose(STREAM, R.string.audio_context_menu_download));
        assertTrue(choose(REMOTE, R.string.audio_context_menu_download));
        until(() -> rowText(REMOTE, R.id.row_state).equals(screen.getString(R.string.audio_row_downloaded)));
        assertTrue(choose(REMOTE, R.string.audio_context_menu_delete));
        until(() -> rowText(REMOTE, R.id.row_state).isEmpty());
    }
}
