/*
 * Robolectric tests for Audio324332, opened from the home screen on a screen 720dp high. Tapping a
 * row plays it and goto_current_track finds it. Track info reads the stream's status and shows the
 * title alone when the hosts are down. A remote track is downloaded and deleted from its context
 * menu. setUp waits until all four rows are attached as views, and trackInfo opens, reads, cancels
 * and removes the info dialog, so repeated calls each get a freshly prepared dialog.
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
import org.robolectric.shadows.ShadowToast;

import stubs.OutsideHosts;

import static com.bratania.inc.mp3.video.tiktok.trending.Host.until;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.choose;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.row;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.rowText;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.shownText;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.trackInfoDialog;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.assertAssetsTrackInfoShowsAfterRecreation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What Audio324332 does on its own paths: opened from home, on its own tracks and info calls. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h720dp")
public class Audio324332Test {

    /**
     * Positions: 0 is a bundled asset, 2 a remote file and 3 the live stream.
     */
    private static final int ASSET = 0, REMOTE = 2, STREAM = 3;

    private OutsideHosts hosts;
    private AudioService player;
    private Audio324332 screen;
    private RecyclerView recycler;

    @Before
    public void setUp() {
        hosts = Host.startOutsideHostsAndAudioServices(true);
        player = Host.running(AudioService.class);
        screen = Host.openFromHome(Audio324332.class);
        recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Waits on attached child views rather than the item count, so all four rows must be laid
        // out at once on the 720dp-high screen.
        until(() -> recycler.getAdapter() != null && recycler.getChildCount() == 4);
    }

    @After
    public void tearDown() {
        hosts.stop();
    }

    /**
     * Returns the text of one view in a row's info dialog. Because the dialog is cancelled and
     * removed before returning, calls can follow one another on the same screen.
     */
    private String trackInfo(int position, int id) {
        Dialog dialog = trackInfoDialog(screen, position);
        String text = shownText(dialog, id);
        dialog.cancel();
        // Robolectric's showDialog prepares a dialog only when it creates it; Android prepares it at each show
        screen.removeDialog(2);
        return text;
    }

    @Test
    public void aTappedTrackPlaysAndGoToCurrentTrackFindsIt() {
        row(screen, 1).performClick();
        until(() -> player.isPlaying());
        assertEquals("Sound 7.2", player.getCurrentItem().title);
        assertTrue(screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);

        // The click goes through the shadow straight to the screen's menu handling; with track 1
        // playing, no toast should appear.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertNull("no 'no current track' toast", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoReadsTheStreamStatusAndShowsTheTitleAloneWhenItCannot() {
        assertEquals("A bundled sound", trackInfo(ASSET, R.id.description_text));
        assertTrue(trackInfo(STREAM, R.id.title_text).endsWith("DJ Trend - Summer Loop, Part 2"));
        assertTrue(trackInfo(STREAM, R.id.shoutcast_text).contains("Current listeners: 14 (11 unique)"));
        // With the hosts stopped, the status can't be read, so the next info dialog has an empty
        // status line.
        hosts.stop();
        assertEquals("", trackInfo(STREAM, R.id.shoutcast_text));
    }

    @Test
    public void aRemoteTrackIsDownloadedAndDeletedFromItsContextMenu() {
        // choose must fail for download on the stream row, while the remote row's download goes
        // through.
        assertFalse("a live stream is not downloaded", choose(screen, STREAM, R.string.audio_context_menu_download));
        assertTrue(choose(screen, REMOTE, R.string.audio_context_menu_download));
        until(() -> rowText(screen, REMOTE, R.id.row_state).equals(screen.getString(R.string.audio_row_downloaded)));
        assertTrue(choose(screen, REMOTE, R.string.audio_context_menu_delete));
        until(() -> rowText(screen, REMOTE, R.id.row_state).isEmpty());
    }

    @Test
    public void anAssetsTrackInfoOpenAtARotationShowsOnceThePlaylistIsLoaded() {
        // The same recreation check as the other screens, with this screen's first title.
        assertAssetsTrackInfoShowsAfterRecreation(Audio324332.class, "Sound 7.1");
    }
}
