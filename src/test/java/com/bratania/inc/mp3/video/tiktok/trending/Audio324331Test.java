/*
 * Robolectric tests for Audio324331 on its own paths, opened from the home screen with the outside
 * hosts and the audio service running. A tapped stream plays, and goto_current_track brings it
 * back into view. The stream's info counts its unique listeners, a remote track goes through the
 * cache, and an asset's track info shows after recreation. setUp waits for four rows before each
 * test, and tearDown stops the hosts.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.Dialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.OutsideHosts;

import static com.bratania.inc.mp3.video.tiktok.trending.Host.until;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.choose;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.clickMenuItem;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.row;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.rowText;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.assertAssetsTrackInfoShowsAfterRecreation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** What Audio324331 does on its own paths, opened from the home screen on its own track data. */
@RunWith(RobolectricTestRunner.class)
public class Audio324331Test {

    /**
     * List positions: 2 holds a remote file and 3 the live stream.
     */
    private static final int REMOTE = 2, STREAM = 3;

    private OutsideHosts hosts;
    private AudioService player;
    private Audio324331 screen;
    private RecyclerView recycler;

    @Before
    public void setUp() {
        hosts = Host.startOutsideHostsAndAudioServices(true);
        player = Host.running(AudioService.class);
        screen = Host.openFromHome(Audio324331.class);
        recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        until(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 4);
    }

    @After
    public void tearDown() {
        hosts.stop();
    }

    @Test
    public void aTappedTrackPlaysAndGoToCurrentTrackScrollsToIt() {
        row(screen, STREAM).performClick();
        until(() -> player.isPlaying());
        assertEquals("Radio 6", player.getCurrentItem().title);
        ((LinearLayoutManager) recycler.getLayoutManager()).scrollToPosition(0);
        clickMenuItem(screen, R.id.goto_current_track);
        assertNotNull(recycler.findViewHolderForAdapterPosition(STREAM));
    }

    @Test
    public void aStreamsTrackInfoCountsItsUniqueListeners() {
        assertTrue(choose(screen, STREAM, R.string.audio_context_menu_track_info));
        // The test waits until the latest dialog is a support AlertDialog, so it reads the info
        // dialog and not any dialog shown before it.
        until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString().contains("Current listeners: 14 (11 unique)"));
    }

    @Test
    public void aRemoteTrackIsDownloadedAndDeletedThroughTheCache() {
        assertTrue(choose(screen, REMOTE, R.string.audio_context_menu_download));
        // The row's state text moves to downloaded, and after the delete it goes back to empty.
        until(() -> rowText(screen, REMOTE, R.id.row_state).equals(screen.getString(R.string.audio_row_downloaded)));
        assertTrue(choose(screen, REMOTE, R.string.audio_context_menu_delete));
        until(() -> rowText(screen, REMOTE, R.id.row_state).isEmpty());
    }

    @Test
    public void anAssetsTrackInfoOpenAtARotationShowsOnceThePlaylistIsLoaded() {
        // The same recreation check as the other screens, with this screen's first title.
        assertAssetsTrackInfoShowsAfterRecreation(Audio324331.class, "Sound 6.1");
    }
}
