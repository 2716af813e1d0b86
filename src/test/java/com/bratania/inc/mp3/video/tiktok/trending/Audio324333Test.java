/*
 * Robolectric tests that drive Audio324333 against the real audio services and stub outside hosts.
 * setUp starts the hosts and services and keeps the running cache and player instances, which the
 * assertions read directly. Each test except the last calls open() first, which opens the screen
 * from home and waits for the four-row list before any row is touched. The tests play a tapped row
 * and sample the blinking current-time view, read the stream row's info dialog, and cancel a
 * download served by a slow host reached through the HTTP proxy port. The last test uses the
 * shared rotation helper.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.OutsideHosts;

import static com.bratania.inc.mp3.video.tiktok.trending.Host.until;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.choose;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.click;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.row;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.assertAssetsTrackInfoShowsAfterRecreation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** What Audio324333 does on its own paths, opened from the home screen on its own track data. */
@RunWith(RobolectricTestRunner.class)
public class Audio324333Test {

    /**
     * Row positions in the list; REMOTE is also used as the index into the track-files array, so
     * the test relies on the rows following that array's order.
     */
    private static final int REMOTE = 2, STREAM = 3;

    private OutsideHosts hosts;
    private AudioCacheService cache;
    private AudioService player;
    private Audio324333 screen;
    private RecyclerView recycler;

    @Before
    public void setUp() {
        hosts = Host.startOutsideHostsAndAudioServices(true);
        // Looked up after the services have started, so these are the instances the screen talks
        // to and the tests poll.
        cache = Host.running(AudioCacheService.class);
        player = Host.running(AudioService.class);
    }

    @After
    public void tearDown() {
        // Stops the stub hosts after every test so the next test can start its own.
        hosts.stop();
    }

    private void open() {
        // screen and recycler are set only here, so each test that touches rows calls open()
        // first.
        screen = Host.openFromHome(Audio324333.class);
        recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Row actions come right after this, so it waits until the adapter exists and holds all
        // four tracks.
        until(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 4);
    }

    /** Whether the time shows at each of the next three half-second blinks. */
    private String timeShown() {
        // One character per half-second check, "+" when the time view is visible and "-" when it
        // is not.
        String shown = "";
        for (int i = 0; i < 3; i++) {
            // Moves the main looper's clock on by half a second so the blink's scheduled toggles
            // run; without it the visibility would never change between checks.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            shown += screen.findViewById(R.id.time_current).getVisibility() == View.VISIBLE ? "+" : "-";
        }
        return shown;
    }

    @Test
    public void aTappedTrackPlaysAndItsTimeBlinksOnlyWhilePaused() {
        open();
        // Row 1 is the second track, hence the title "Sound 8.2".
        row(screen, 1).performClick();
        until(() -> player.isPlaying());
        assertEquals("Sound 8.2", player.getCurrentItem().title);
        // While playing, the time stays visible at all three checks.
        assertEquals("+++", timeShown());
        click(screen, R.id.pause);
        assertTrue(player.isPaused());
        // While paused the time toggles every half second, giving hidden, shown, hidden for the
        // three checks after the pause.
        assertEquals("-+-", timeShown());
        // Resuming with the play button stops the blink, so the time is visible at every check
        // again.
        screen.findViewById(R.id.play).performClick();
        until(() -> player.isPlaying());
        assertEquals("+++", timeShown());
    }

    @Test
    public void aStreamsTrackInfoShowsItsSongAndListeners() {
        open();
        // The choose result is asserted so that a missing menu item fails here instead of as a
        // timeout in the wait below.
        assertTrue(choose(screen, STREAM, R.string.audio_context_menu_track_info));
        // The dialog opens only after the stream's status has been looked up, so the test waits
        // for it instead of reading it right after the menu choice.
        until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Other text comes before the current song in the title view, so only its end is checked.
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("DJ Trend - Summer Loop, Part 2"));
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString().contains("Current listeners: 14 (11 unique)"));
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        // A host that sends the track slowly, so that its download is still running when cancelled.
        CountDownLatch done = new CountDownLatch(1);
        // The slow host keeps sending until the latch is counted down in the finally block.
        HttpServer slow = Host.slowHost(done);
        // Kept so the finally block can put the proxy port back after the slow host is stopped.
        String port = System.getProperty("http.proxyPort");
        // Routes HTTP through the slow host so the screen's download goes to it.
        System.setProperty("http.proxyPort", String.valueOf(slow.getAddress().getPort()));
        try {
            open();
            // The URI the cache keys its status by, taken from the same resource array the
            // screen's tracks come from.
            String uri = screen.getResources().getStringArray(R.array.Audio324333_track_files)[REMOTE];
            assertTrue(choose(screen, REMOTE, R.string.audio_context_menu_download));
            // Cancels only once the transfer is reported as running, which is the case under test.
            until(() -> cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
            assertTrue(choose(screen, REMOTE, R.string.audio_context_menu_cancel_download));
            // Any state other than DOWNLOADING ends the wait; the check that matters is that
            // nothing was cached.
            until(() -> cache.getStatus(uri) != CacheItem.CacheState.DOWNLOADING);
            assertFalse(cache.isCached(uri));
        } finally {
            // Counts the latch down first so the slow host's handler is not left waiting, then
            // stops the server and restores the proxy port.
            done.countDown();
            slow.stop(0);
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void anAssetsTrackInfoOpenAtARotationShowsOnceThePlaylistIsLoaded() {
        // The shared helper recreates the screen with the info open and expects the first track's
        // title.
        assertAssetsTrackInfoShowsAfterRecreation(Audio324333.class, "Sound 8.1");
    }
}
