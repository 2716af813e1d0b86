/*
 * Tests Playlist on its own, with no service involved. four() builds a playlist from parallel
 * file, title, description and type arrays, and the tests check the items this gives. Others check
 * how advance and previous move under each repeat and shuffle mode. The last two check that
 * PlaylistLoader writes and reads a playlist in the app's private files, keeps its saved
 * timestamp, and fails or stops on bad files and cancellation.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist four() {
        return new Playlist.PlaylistExpander("A/playlist", "A").expand(new String[] {"a.mp3", " ", "http://h/b.mp3", "http://h/s", "c.wav"},
                new String[] {"A", "", "B", "S", "C"}, new String[0], new String[] {"asset", "", "file", "stream"}).build();
    }

    @Test
    public void expanderReadsTheFourArraysAndTheTrackTypes() {
        final Playlist p = four();
        assertEquals(4, p.size());
        assertEquals(0, p.getCurrentIndex());
        assertEquals("A/playlist", p.folder);
        assertTrue(p.getItem(0).isAsset());
        assertTrue(p.getItem(1).isCacheable() && !p.getItem(1).type.isLiveStream());
        assertTrue(p.getItem(2).type.isLiveStream());
        assertTrue("a missing type falls back to the uri", p.getItem(3).isAsset());
        assertEquals("", p.getItem(3).description);
        // An index past the last track gives null rather than throwing.
        assertNull(p.getItem(4));
        assertTrue(p.isSameAs(four()) && !p.isEqualTo(four()));
        // An item from a separate build is found at index 1, so indexOf matches items by content,
        // not identity; the empty item is found nowhere.
        assertEquals(1, p.indexOf(four().getItem(1)));
        assertEquals(-1, p.indexOf(AudioItem.empty()));
    }

    @Test
    public void sequentialNextAndPreviousFollowTheRepeatMode() {
        final Playlist p = four();
        // At index 0 with the default OFF mode, previous fails and the index stays at 0.
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(3);
        // Index 3 is the last of the four tracks.
        assertFalse("OFF stops at the end", p.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals("ONE_TRACK replays a completed track", 3, p.getCurrentIndex());
        p.setCurrentIndex(1);
        // A MANUAL advance ignores ONE_TRACK, so index 1 moves on to 2.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals("a manual next moves on", 2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(3);
        // ALL_TRACKS wraps from the last index, 3, to 0, and previous wraps from 0 back to 3.
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(3, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOneAndKeepsTheRows() {
        final Playlist p = four();
        p.setCurrentIndex(2);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        // A shuffled playlist must still report the same order as itself.
        assertTrue(p.hasSameOrder(p));
        final Set<Integer> played = new HashSet<Integer>();
        played.add(p.getCurrentIndex());
        // With repeat OFF, advance returns false at the end of the shuffled order, after each of
        // the four tracks has been visited once.
        while (p.advance(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            played.add(p.getCurrentIndex());
        }
        assertEquals(4, played.size());
        // Three steps back from the fourth track visited return to the track the shuffle started
        // from, index 2.
        for (int i = 0; i < 3; i++) {
            p.previous();
        }
        assertEquals("previous walks the same order back", 2, p.getCurrentIndex());
        assertEquals("http://h/b.mp3", p.getItemUri(1));
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Back in SEQUENTIAL mode, next follows the row order from index 2 to 3.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, p.getCurrentIndex());
    }

    @Test
    public void loaderRoundTripKeepsTracksAndExpansionTime() throws Exception {
        final Context context = Host.app();
        final Playlist p = four();
        // A fixed time of 1000 can't be confused with the file's modification time when it is read
        // back.
        p.timestamp = 1000L;
        p.setCurrentIndex(2);
        new Playlist.PlaylistLoader(p).save(context, "t.json");
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // load reads the file and sets the timestamp and state; read then builds the playlist from
        // it.
        loader.load(context, "t.json");
        final Playlist loaded = loader.read(context);
        assertEquals("the saved expansion time, not the file's", 1000L, loader.timestamp);
        assertTrue(loaded.isSameAs(p) && loaded.hasSameOrder(p));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("A/playlist", loaded.folder);
        assertTrue(loaded.getItem(2).type.isLiveStream());
        new Playlist.PlaylistLoader(loaded).save(context, "t.json");
        final Playlist.PlaylistLoader again = new Playlist.PlaylistLoader();
        again.load(context, "t.json");
        assertEquals("a re-save keeps the time, so the file still grows stale", 1000L, again.timestamp);
    }

    @Test
    public void loaderFailsOnBadFilesAndStopsWhenCancelled() throws Exception {
        final Context context = Host.app();
        try {
            // A missing file throws FileNotFoundException from load, whereas bad content only
            // marks the loader as failed.
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        final OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("{not json".getBytes("UTF-8"));
        out.close();
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "bad.json");
        assertTrue(loader.isFailed());
        assertNull(loader.read(context));
        new Playlist.PlaylistLoader(four()).save(context, "t.json");
        final Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // With the state set to CANCELLED before load, the load stops and read gives null.
        cancelled.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        cancelled.load(context, "t.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.read(context));
    }
}
