/*
 * Robolectric tests of another audio screen. A tap plays the screen's own playlist while the
 * controls and row state follow, a stream's track info shows its status, and cancelling a second
 * lookup that hangs cancels its task and shows no dialog. setUp opens the screen from home and
 * waits until the adapter holds four items, and tearDown stops the hosts.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.Dialog;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;

import stubs.OutsideHosts;

import static com.bratania.inc.mp3.video.tiktok.trending.Host.until;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.contextMenuItem;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.row;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.assertAssetsTrackInfoShowsAfterRecreation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        hosts = Host.startOutsideHostsAndAudioServices(false);
        player = Host.running(AudioService.class);
        screen = Host.openFromHome(Audio323629.class);
        recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Uses the item count, not the child count: without a tall qualifier, not every row has to
        // be laid out.
        until(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 4);
    }

    @After
    public void tearDown() {
        hosts.stop();
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void aTrackTappedPlaysOnTheScreensOwnListAndTheControlsFollow() {
        row(screen, 0).performClick();
        until(() -> player.isPlaying());
        // The player must be running this screen's playlist, checked by its id.
        assertEquals("Audio323629/playlist_805066_495624_323629", player.getPlaylist().id);
        // Looked up in the whole window, not only in the screen's content view.
        assertEquals("Sound 2.1", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The tapped row's own state text follows the player as well.
        assertEquals("Playing", text(row(screen, 0), R.id.row_state));
    }

    @Test
    public void aStreamsTrackInfoShowsItsStatusAndCancellingTheLookupStopsIt() throws Exception {
        // the item is picked without letting the app run on
        screen.onContextItemSelected(contextMenuItem(screen, STREAM, R.string.audio_context_menu_track_info));
        // Waits for the support AlertDialog that holds the lookup's result.
        until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(text(info.getWindow().getDecorView(), R.id.shoutcast_text).contains("Current listeners: 14 (11 unique)"));
        info.cancel();

        // The stream's host now takes the request and answers nothing, until it goes away.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Points the HTTP proxy port at the silent socket so that the next lookup hangs.
        System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
        screen.onContextItemSelected(contextMenuItem(screen, STREAM, R.string.audio_context_menu_track_info));
        Dialog progress = ShadowDialog.getLatestDialog();
        // Taken before the cancel so the same task can be checked afterwards.
        AsyncTask lookup = screen.loadTask;
        progress.cancel();
        // Lets pending main-thread work, such as the dialog's cancel handling, run.
        Host.settle();
        assertTrue(lookup.isCancelled());
        // Closing the socket makes the hanging request fail, so the task can finish.
        silent.close();
        until(() -> lookup.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(progress.isShowing());
        assertFalse(info.isShowing());
        // No dialog appeared after the progress one, so the cancelled lookup showed no result.
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void anAssetsTrackInfoOpenAtARotationShowsOnceThePlaylistIsLoaded() {
        assertAssetsTrackInfoShowsAfterRecreation(Audio323629.class, "Sound 2.1");
    }
}
