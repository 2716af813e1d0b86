/*
 * Robolectric tests that open Audio324128 from the home screen, with the outside hosts and the
 * audio service running, and check where it differs from the other screens. They cover its list
 * and playback, its share text, the live stream's status, download and delete through the cache,
 * and track info after recreation. setUp waits until the adapter holds one row per entry of
 * TITLES, so every test starts from a full list. tearDown stops the hosts each test started.
 * REMOTE and STREAM index TITLES, the list and the screen's track-file array alike.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.OutsideHosts;

import static com.bratania.inc.mp3.video.tiktok.trending.Host.until;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.choose;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.clickMenuItem;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.row;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.rowText;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.trackInfoDialog;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.assertAssetsTrackInfoShowsAfterRecreation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio324128 where it differs from the other screens: its own manager, share text and cache join. */
@RunWith(RobolectricTestRunner.class)
public class Audio324128Test {

    /**
     * Expected row titles in list order: index i is the title at adapter position i, and the
     * array's length is the row count setUp waits for.
     */
    private static final String[] TITLES = {"Sound 3.1", "Sound 3.2", "Sound 3.3", "Radio 3"};
    /**
     * List positions: 2 is a remote file and 3 the live stream, so TITLES[STREAM] is "Radio 3".
     */
    private static final int REMOTE = 2, STREAM = 3;

    private OutsideHosts hosts;
    private AudioService player;
    private Audio324128 screen;
    private RecyclerView recycler;

    @Before
    public void setUp() {
        hosts = Host.startOutsideHostsAndAudioServices(true);
        player = Host.running(AudioService.class);
        screen = Host.openFromHome(Audio324128.class);
        recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        until(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == TITLES.length);
    }

    @After
    public void tearDown() {
        hosts.stop();
    }

    @Test
    public void theScreenListsItsOwnTracksFromItsManagerAndPlaysATappedOne() {
        for (int i = 0; i < TITLES.length; i++) {
            assertEquals(TITLES[i], rowText(screen, i, R.id.row_title));
        }
        // Tapping the stream row must make the service play that item, and the screen's own title
        // view must follow it.
        row(screen, STREAM).performClick();
        until(() -> player.isPlaying());
        assertEquals(TITLES[STREAM], player.getCurrentItem().title);
        assertEquals(TITLES[STREAM], ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // Scrolling to the top and settling the layout first means goto_current_track has to bring
        // position 3 back into view for its view holder to exist.
        recycler.scrollToPosition(0);
        Host.settle();
        clickMenuItem(screen, R.id.goto_current_track);
        assertNotNull(recycler.findViewHolderForAdapterPosition(STREAM));
    }

    @Test
    public void shareNamesTheTrackAndItsAddress() {
        assertTrue(choose(screen, REMOTE, R.string.audio_context_menu_share));
        Intent send = shadowOf(screen).getNextStartedActivity();
        // The expected share text joins the title and that row's entry in the file array with one
        // space, for example "Sound 3.2" then a space then the address, inside the listening_to
        // string.
        String uri = screen.getResources().getStringArray(R.array.Audio324128_track_files)[REMOTE];
        assertEquals(screen.getString(R.string.listening_to, TITLES[REMOTE] + " " + uri), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatus() {
        Dialog dialog = trackInfoDialog(screen, STREAM);
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("DJ Trend - Summer Loop, Part 2"));
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString().contains("Current listeners: 14 (11 unique)"));
    }

    @Test
    public void aRemoteTrackIsDownloadedAndDeletedThroughTheCache() {
        assertTrue(choose(screen, REMOTE, R.string.audio_context_menu_download));
        // The row's state text shows the cache state: it reads downloaded after the download, and
        // an empty state after the delete.
        until(() -> rowText(screen, REMOTE, R.id.row_state).equals(screen.getString(R.string.audio_row_downloaded)));
        assertTrue(choose(screen, REMOTE, R.string.audio_context_menu_delete));
        until(() -> rowText(screen, REMOTE, R.id.row_state).isEmpty());
    }

    @Test
    public void anAssetsTrackInfoOpenAtARotationShowsOnceThePlaylistIsLoaded() {
        assertAssetsTrackInfoShowsAfterRecreation(Audio324128.class, TITLES[0]);
    }
}
