package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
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

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.OutsideHosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What Audio323629 does in its own way; the jobs it shares with the other screens are tested on Audio324131. */
@RunWith(RobolectricTestRunner.class)
public class Audio323629Test {

    private static final int STREAM = 3;

    private OutsideHosts hosts;
    private AudioService player;
    private Audio323629 screen;
    private RecyclerView recycler;

    @Before
    public void setUp() {
        hosts = OutsideHosts.start();
        Host.bindable(AudioCacheService.class);
        player = Host.bindable(AudioService.class);
        Activity home = Host.launch().get();
        String[] classes = home.getResources().getStringArray(R.array.home_screen_classes);
        shadowOf((ListView) home.findViewById(R.id.screens)).performItemClick(Arrays.asList(classes).indexOf(Audio323629.class.getName()));
        screen = (Audio323629) Host.startNextActivity().get();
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
        }
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The row at the position, scrolled into view. */
    private View row(int position) {
        recycler.scrollToPosition(position);
        until(() -> recycler.findViewHolderForAdapterPosition(position) != null);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks the item of the row's context menu (a long press) without letting the app run on. */
    private void choose(int position, int title) {
        ContextMenu menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("not offered");
    }

    @Test
    public void aTrackTappedPlaysOnTheScreensOwnListAndTheControlsFollow() {
        row(0).performClick();
        until(() -> player.isPlaying());
        assertEquals("Audio323629/playlist_805066_495624_323629", player.getPlaylist().id);
        assertEquals("Sound 2.1", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", text(row(0), R.id.row_state));
    }

    @Test
    public void aStreamsTrackInfoShowsItsStatusAndCancellingTheLookupStopsIt() throws Exception {
        choose(STREAM, R.string.audio_context_menu_track_info);
        until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(text(info.getWindow().getDecorView(), R.id.shoutcast_text).contains("Current listeners: 14 (11 unique)"));
        info.cancel();

        // The stream's host now takes the request and answers nothing, until it goes away.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
        choose(STREAM, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        AsyncTask lookup = screen.loadTask;
        progress.cancel();
        Host.settle();
        assertTrue(lookup.isCancelled());
        silent.close();
        until(() -> lookup.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(progress.isShowing());
        assertFalse(info.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }
}
