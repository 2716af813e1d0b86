/*
 * Robolectric tests for Audio324334, whose track info is produced by separate helper classes for
 * stream lookups, file metadata and failures. setUp starts the stub hosts and services, opens the
 * screen from home and waits for its four rows, so every test starts on a loaded list. The
 * trackInfo helpers call the screen's context-item handler directly and then wait for a toast or a
 * dialog, and text reads a view from the latest dialog. The tests cover playing a tapped row, info
 * for a stream and for a remote file with faked metadata, a stream whose status page answers 503,
 * and the shared rotation check.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import stubs.OutsideHosts;

import static com.bratania.inc.mp3.video.tiktok.trending.Host.until;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.contextMenuItem;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.row;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.shownText;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.assertAssetsTrackInfoShowsAfterRecreation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Audio324334 where it differs from the other screens: its track info goes through its helpers (Audio324334_StreamLookupListener, _TrackInfoShower, _ItemInfoShower, _TrackInfoFailureNotice). */
@RunWith(RobolectricTestRunner.class)
public class Audio324334Test {

    /**
     * Row positions; REMOTE is also the index into the track-files array.
     */
    private static final int REMOTE = 2, STREAM = 3;

    private OutsideHosts hosts;
    private AudioService player;
    private Audio324334 screen;
    private RecyclerView recycler;

    @Before
    public void setUp() {
        hosts = Host.startOutsideHostsAndAudioServices(true);
        player = Host.running(AudioService.class);
        // Opened in setUp rather than per test, so all tests share this opening path.
        screen = Host.openFromHome(Audio324334.class);
        recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Waits for the adapter and all four items before any test touches a row.
        until(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 4);
    }

    @After
    public void tearDown() {
        hosts.stop();
    }

    /** Chooses track info from the row's context menu and waits for the lookup's toast or dialog. */
    private void trackInfo(int position, BooleanSupplier done) {
        // Passes the menu item that contextMenuItem builds for the row straight to
        // onContextItemSelected, so the screen's handler runs without a menu being shown.
        screen.onContextItemSelected(contextMenuItem(screen, position, R.string.audio_context_menu_track_info));
        until(done);
    }

    private void trackInfo(int position) {
        // A successful lookup ends with an AlertDialog, so that is the default condition to wait
        // for.
        trackInfo(position, () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    }

    private static String text(int id) {
        // Always reads from the latest dialog, so after a second trackInfo call it reads the new
        // dialog.
        return shownText(ShadowDialog.getLatestDialog(), id);
    }

    @Test
    public void openedFromHomeATappedTrackPlays() {
        // Row 1 is the second track, "Sound 9.2".
        row(screen, 1).performClick();
        until(() -> player.isPlaying());
        assertEquals("Sound 9.2", player.getCurrentItem().title);
        // The screen's own title view shows the same title as the player's current item.
        assertEquals("Sound 9.2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void trackInfoOfAStreamAndOfAFileComesThroughTheHelpers() {
        trackInfo(STREAM);
        // The stream's title view joins the track title, a blank line and the current song from
        // the status page, using the platform line separator.
        assertEquals("Radio 9" + System.lineSeparator() + System.lineSeparator() + "DJ Trend - Summer Loop, Part 2", text(R.id.title_text));
        assertTrue(text(R.id.shoutcast_text).contains("Current listeners: 14 (11 unique)"));

        String url = screen.getResources().getStringArray(R.array.Audio324334_track_files)[REMOTE];
        // The metadata is keyed by this DataSource, built from the URL with no headers, so a
        // retriever reading that URL gets the values added below.
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        trackInfo(REMOTE);
        // The title comes from the screen's title list, artist and year come from the faked
        // metadata, and the album was never set, so it is empty.
        assertEquals("Sound 9.3", text(R.id.title_text));
        assertEquals("Remote Artist", text(R.id.artist_text));
        assertEquals("", text(R.id.album_text));
        assertEquals("2021", text(R.id.year_text));
        // A file has no status page, so the status text stays empty.
        assertEquals("", text(R.id.shoutcast_text));
    }

    @Test
    public void aStreamWhoseStatusFailsToastsAndIsThenShownWithoutALookup() throws IOException {
        // A proxy on this machine that answers every request with 503: the status page fails.
        HttpServer down = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Binding to port 0 lets the system pick a free port, which is read back when the proxy
        // port is set.
        down.createContext("/", exchange -> {
            // A length of -1 sends no body, so every request through this proxy fails at once.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        down.start();
        // Routes HTTP through the failing proxy so the stream's status request gets the 503.
        System.setProperty("http.proxyPort", String.valueOf(down.getAddress().getPort()));
        try {
            // The failure path shows a toast instead of a dialog, so the wait is on the toast.
            trackInfo(STREAM, () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // A failed lookup must not also leave an info dialog open.
            assertFalse(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);

            // The URL that failed is not asked again: the track shows without its status.
            trackInfo(STREAM);
        } finally {
            // Stops the proxy even if an assertion above fails.
            down.stop(0);
        }
        // The second call got its dialog while every request still failed, so it was shown without
        // a new lookup.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Radio 9", text(R.id.title_text));
        // The description comes from the screen's resources; with no status, the status text is
        // empty.
        assertEquals("A live stream", text(R.id.description_text));
        assertEquals("", text(R.id.shoutcast_text));
    }

    @Test
    public void anAssetsTrackInfoOpenAtARotationShowsOnceThePlaylistIsLoaded() {
        // Rotation check with the first track's title.
        assertAssetsTrackInfoShowsAfterRecreation(Audio324334.class, "Sound 9.1");
    }
}
