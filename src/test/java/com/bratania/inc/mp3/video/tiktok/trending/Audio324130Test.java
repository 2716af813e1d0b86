/*
 * Robolectric tests for Audio324130, opened from the home screen, whose track info is read through
 * its helper classes. They cover playback of a tapped row, the info dialog for the live stream and
 * for a remote file, a failed stream lookup and track info after recreation. setUp passes false
 * when starting the outside hosts and the audio service, reads the screen's track-file array and
 * waits for four rows. A test that needs the hosts down stops them itself and clears the field,
 * which is why tearDown checks for null.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

import stubs.OutsideHosts;

import static com.bratania.inc.mp3.video.tiktok.trending.Host.until;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.choose;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.row;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.shownText;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.trackInfoDialog;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.assertAssetsTrackInfoShowsAfterRecreation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Audio324130, opened from the home screen: its track info goes through its helper classes Audio324130_*. */
@RunWith(RobolectricTestRunner.class)
public class Audio324130Test {

    /**
     * List positions: 2 is a remote file and 3 the live stream. They also index files.
     */
    private static final int REMOTE = 2, STREAM = 3;

    private OutsideHosts hosts;
    private AudioService player;
    private Audio324130 screen;
    private RecyclerView recycler;
    /**
     * The screen's track-file addresses by list position, used as metadata keys and as the
     * expected failed URL.
     */
    private String[] files;

    @Before
    public void setUp() {
        hosts = Host.startOutsideHostsAndAudioServices(false);
        player = Host.running(AudioService.class);
        screen = Host.openFromHome(Audio324130.class);
        recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        files = screen.getResources().getStringArray(R.array.Audio324130_track_files);
        until(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 4);
    }

    @After
    public void tearDown() {
        // hosts is null when a test has already stopped them, so they are never stopped twice.
        if (hosts != null) {
            hosts.stop();
        }
    }

    @Test
    public void aTappedTrackPlays() {
        row(screen, STREAM).performClick();
        until(() -> player.isPlaying());
        assertEquals("Radio 4", player.getCurrentItem().title);
    }

    @Test
    public void aStreamsTrackInfoShowsItsStatus() {
        Dialog dialog = trackInfoDialog(screen, STREAM);
        assertTrue(shownText(dialog, R.id.title_text).endsWith("DJ Trend - Summer Loop, Part 2"));
        assertTrue(shownText(dialog, R.id.shoutcast_text).contains("Current listeners: 14 (11 unique)"));
    }

    @Test
    public void aFilesTrackInfoShowsItsTags() {
        // The tags are registered for the remote file's address, with no headers, before the
        // dialog opens, so the retriever can find them when the info is read. Title and
        // description are still expected to come from the list item, not from the tags.
        DataSource source = DataSource.toDataSource(files[REMOTE], new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        Dialog dialog = trackInfoDialog(screen, REMOTE);
        assertEquals("Sound 4.3", shownText(dialog, R.id.title_text));
        assertEquals("Remote Artist", shownText(dialog, R.id.artist_text));
        assertEquals("2021", shownText(dialog, R.id.year_text));
        assertEquals("A sound from the web", shownText(dialog, R.id.description_text));
    }

    @Test
    public void aFailedStreamLookupToastsAndIsNotRepeated() {
        // With the hosts gone, the stream's status can't be fetched. Clearing the field keeps
        // tearDown from stopping them again.
        hosts.stop();
        hosts = null;
        assertTrue(choose(screen, STREAM, R.string.audio_context_menu_track_info));
        until(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        // The address of the failed lookup is kept on the screen; here it is files[3].
        assertEquals(files[STREAM], screen.lastFailedUrl);
        // Asked again, the stream is shown at once with the item's own title and description.
        Dialog dialog = trackInfoDialog(screen, STREAM);
        assertEquals("Radio 4", shownText(dialog, R.id.title_text));
        // The status line stays empty, since no status was ever fetched.
        assertEquals("", shownText(dialog, R.id.shoutcast_text));
        assertEquals("A live stream", shownText(dialog, R.id.description_text));
    }

    @Test
    public void anAssetsTrackInfoOpenAtARotationShowsOnceThePlaylistIsLoaded() {
        assertAssetsTrackInfoShowsAfterRecreation(Audio324130.class, "Sound 4.1");
    }
}
