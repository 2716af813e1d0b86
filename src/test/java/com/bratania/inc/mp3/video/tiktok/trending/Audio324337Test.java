/*
 * Robolectric tests for the parts of Audio324337 that differ from the other audio screens. The
 * screen is run at a tall height so every row is laid out, because open() waits for all four rows
 * to exist as child views. setUp starts the stub hosts and the player. The tests play a row and
 * control it with the buttons and row menu, show a stream's info when its status page is down and
 * check that it is not asked for again, download and delete a remote track from its row menu, and
 * run the shared rotation check.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.OutsideHosts;

import static com.bratania.inc.mp3.video.tiktok.trending.Host.until;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.choose;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.click;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.row;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.rowText;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.shownText;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.trackInfoDialog;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.assertAssetsTrackInfoShowsAfterRecreation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Audio324337 where it differs from the other audio screens: its own names, its info path and its joined cache. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio324337Test {

    /**
     * Titles in list order, so an index is also a row position; STREAM picks "Radio 10".
     */
    private static final String[] TITLES = {"Sound 10.1", "Sound 10.2", "Sound 10.3", "Radio 10"};
    private static final int REMOTE = 2, STREAM = 3;

    /**
     * Replaced in the failed-status test, so tearDown always stops the hosts that are running.
     */
    private OutsideHosts hosts;
    private AudioService player;
    private Audio324337 screen;
    private RecyclerView recycler;

    @Before
    public void setUp() {
        hosts = Host.startOutsideHostsAndAudioServices(true);
        player = Host.running(AudioService.class);
    }

    @After
    public void tearDown() {
        hosts.stop();
    }

    /** Opens the screen from the home screen, as a user does, and waits for its list. */
    private void open() {
        screen = Host.openFromHome(Audio324337.class);
        recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Counts laid-out child views rather than adapter items, so every row exists as a view
        // before row or rowText look it up.
        until(() -> recycler.getAdapter() != null && recycler.getChildCount() == TITLES.length);
    }

    private boolean shown(int id) {
        // Used to check which of the play and pause buttons the screen shows.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aTrackPlaysFromTheListAndTheButtonsAndRowMenuControlIt() {
        open();
        row(screen, 1).performClick();
        until(() -> player.isPlaying());
        assertEquals(TITLES[1], player.getCurrentItem().title);
        // While playing, the pause button shows and the play button is hidden.
        assertTrue(shown(R.id.pause) && !shown(R.id.play));

        screen.findViewById(R.id.next).performClick();
        // Waits on both the new index and playing, because next moves to track 2 and prepares it
        // again before it plays.
        until(() -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == 2);
        click(screen, R.id.pause);
        assertTrue(player.isPaused());
        // Row 2 is now the current track, so its menu offers stop.
        assertTrue(choose(screen, 2, R.string.audio_context_menu_stop));
        assertTrue(player.isStopped());
        // Row 1 is not current, so choose finds no stop item and returns false.
        assertFalse("only the current track has a stop item", choose(screen, 1, R.string.audio_context_menu_stop));
    }

    @Test
    public void aStreamWhoseStatusPageFailsShowsItsTitleAndIsNotAskedForAgain() {
        // Stopped before opening, so the stream's lookup fails when its info is asked for.
        hosts.stop();   // the stream's status page can't be had
        open();
        Dialog dialog = trackInfoDialog(screen, STREAM);
        assertEquals(TITLES[STREAM], shownText(dialog, R.id.title_text));
        assertEquals("", shownText(dialog, R.id.shoutcast_text));
        // Closed so the next trackInfoDialog call opens a fresh dialog.
        dialog.cancel();

        // Assigned to the field so tearDown stops these new hosts.
        hosts = OutsideHosts.start();   // the page is up again, but the stream is remembered as failed
        trackInfoDialog(screen, STREAM);
        // The screen's stored info fields still hold the title and an empty status, although the
        // page is up again, so no new lookup was made.
        assertEquals(TITLES[STREAM], screen.trackInfoTitle);
        assertEquals("", screen.trackInfoShoutcast);
    }

    @Test
    public void aRemoteTrackIsDownloadedAndDeletedFromItsRowMenu() {
        open();
        // The stream's menu has no download item, so choose returns false.
        assertFalse("a live stream is not downloaded", choose(screen, STREAM, R.string.audio_context_menu_download));
        assertTrue(choose(screen, REMOTE, R.string.audio_context_menu_download));
        // The row's state text switches to the downloaded string once the cache reports the file.
        until(() -> rowText(screen, REMOTE, R.id.row_state).equals(screen.getString(R.string.audio_row_downloaded)));
        assertTrue(choose(screen, REMOTE, R.string.audio_context_menu_delete));
        // After the delete, the row's state text is cleared.
        until(() -> rowText(screen, REMOTE, R.id.row_state).isEmpty());
    }

    @Test
    public void anAssetsTrackInfoOpenAtARotationShowsOnceThePlaylistIsLoaded() {
        // Rotation check with the first title.
        assertAssetsTrackInfoShowsAfterRecreation(Audio324337.class, TITLES[0]);
    }
}
