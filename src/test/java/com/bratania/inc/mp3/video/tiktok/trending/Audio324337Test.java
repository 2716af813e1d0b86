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

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.OutsideHosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Audio324337 where it differs from the other audio screens: its own names, its info path and its joined cache. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio324337Test {

    private static final String[] TITLES = {"Sound 10.1", "Sound 10.2", "Sound 10.3", "Radio 10"};
    private static final int REMOTE = 2, STREAM = 3;

    private OutsideHosts hosts;
    private AudioService player;
    private Audio324337 screen;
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

    /** Opens the screen from the home screen, as a user does, and waits for its list. */
    private void open() {
        Activity home = Host.launch().get();
        String[] classes = home.getResources().getStringArray(R.array.home_screen_classes);
        shadowOf((ListView) home.findViewById(R.id.screens)).performItemClick(Arrays.asList(classes).indexOf(Audio324337.class.getName()));
        screen = (Audio324337) Host.startNextActivity().get();
        recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        until(() -> recycler.getAdapter() != null && recycler.getChildCount() == TITLES.length);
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

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Chooses the item with the title from the row's context menu; false when it is not offered. */
    private boolean choose(int position, int title) {
        ContextMenu menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(menu.getItem(i));
                Host.settle();
                return true;
            }
        }
        return false;
    }

    private String dialogText(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void aTrackPlaysFromTheListAndTheButtonsAndRowMenuControlIt() {
        open();
        row(1).performClick();
        until(() -> player.isPlaying());
        assertEquals(TITLES[1], player.getCurrentItem().title);
        assertTrue(shown(R.id.pause) && !shown(R.id.play));

        screen.findViewById(R.id.next).performClick();
        until(() -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == 2);
        screen.findViewById(R.id.pause).performClick();
        Host.settle();
        assertTrue(player.isPaused());
        assertTrue(choose(2, R.string.audio_context_menu_stop));
        assertTrue(player.isStopped());
        assertFalse("only the current track has a stop item", choose(1, R.string.audio_context_menu_stop));
    }

    /** Shows the track info of a row and returns the dialog once the progress dialog is gone. */
    private Dialog trackInfo(int position) {
        assertTrue(choose(position, R.string.audio_context_menu_track_info));
        until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aStreamWhoseStatusPageFailsShowsItsTitleAndIsNotAskedForAgain() {
        hosts.stop();   // the stream's status page can't be had
        open();
        Dialog dialog = trackInfo(STREAM);
        assertEquals(TITLES[STREAM], dialogText(dialog, R.id.title_text));
        assertEquals("", dialogText(dialog, R.id.shoutcast_text));
        dialog.cancel();

        hosts = OutsideHosts.start();   // the page is up again, but the stream is remembered as failed
        trackInfo(STREAM);
        assertEquals(TITLES[STREAM], screen.trackInfoTitle);
        assertEquals("", screen.trackInfoShoutcast);
    }

    @Test
    public void aRemoteTrackIsDownloadedAndDeletedFromItsRowMenu() {
        open();
        assertFalse("a live stream is not downloaded", choose(STREAM, R.string.audio_context_menu_download));
        assertTrue(choose(REMOTE, R.string.audio_context_menu_download));
        until(() -> rowState(REMOTE).equals(screen.getString(R.string.audio_row_downloaded)));
        assertTrue(choose(REMOTE, R.string.audio_context_menu_delete));
        until(() -> rowState(REMOTE).isEmpty());
    }
}
