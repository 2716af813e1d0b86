/*
 * Drives the Audio324128 playlist manager service the way its screen does. Each request is an
 * intent with that manager's action and class plus the playlist file name, started through the
 * app. Host.settle then runs the service, and finishWork idles every live looper so the worker
 * thread completes. The broadcasts sent during the request are reduced to "ACTION STATUS" strings
 * and compared with the expected list. Each test starts from a seeded current playlist, and some
 * repeat one case across all ten manager classes in MANAGERS.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio324128's manager, asked as its screen asks it; the other nine run the same rules, and some tests ask all ten. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * One package prefix is shared by the manager classes, their action names and the extra keys.
     */
    private static final String P = "com.bratania.inc.mp3.video.tiktok.trending";
    private static final String EXTRA = P + ".PlaylistManager.extra.";
    private static final String FILE = "Audio324128_playlist.json";
    private static final long DAY = 86400000L;
    private static final String[] MANAGERS = {"323487", "323629", "324128", "324130", "324131", "324331", "324332", "324333", "324334", "324337"};

    @Before
    public void seed() {
        // The seed carries only a playlist id and no tracks, so the current playlist is fresh in
        // every test.
        final Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(Host.app());
        seed.playlistId = "Audio324128/playlist_805066_495624_324128";
        Audio324128_PlaylistManager.setCurrentPlaylist(seed.build());
    }

    private static Intent request(final String action) {
        return request("324128", action);
    }

    private static Intent request(final String manager, final String action) {
        // Actions are per manager while extras use one shared prefix. For manager 324128 and LOAD,
        // the action ends ".Audio324128.PlaylistManager.action.LOAD" and the class ends
        // ".Audio324128_PlaylistManager".
        return new Intent(P + ".Audio" + manager + ".PlaylistManager.action." + action)
                .setClassName(Host.app(), P + ".Audio" + manager + "_PlaylistManager").putExtra(EXTRA + "FILENAME", FILE);
    }

    private static Intent expand() {
        return expand("324128");
    }

    /** As the screen asks it, with its four track arrays. */
    private static Intent expand(final String manager) {
        // With SAVE_AFTER_EXPANDING the expansion is followed by a save, which the first test sees
        // as PLAYLIST_SAVED after PLAYLIST_EXPANDED.
        final Intent expand = request(manager, "EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        for (String array : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Resource names lose the "TRACK_" prefix and are lowercased: for 324128, TRACK_TYPES
            // becomes Audio324128_track_types and FILES becomes Audio324128_track_files.
            // getIdentifier gives 0 for an array that doesn't exist.
            expand.putExtra(EXTRA + array + "_RES_ID", Host.app().getResources().getIdentifier(
                    "Audio" + manager + "_track_" + array.replace("TRACK_", "").toLowerCase(Locale.ROOT), "array", Host.app().getPackageName()));
        }
        return expand;
    }

    private static Intent load(final long maxAge) {
        return request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Starts the request as the screen does and answers the broadcasts it got, as "ACTION STATUS". */
    private static List<String> send(final Intent intent) {
        // Clearing first leaves only the broadcasts sent during this request.
        shadowOf(Host.app()).clearBroadcastIntents();
        Host.app().startService(intent);
        Host.settle();
        finishWork();
        return broadcasts();
    }

    /** Lets the manager's worker thread finish the request, as it does on its own on Android. */
    private static void finishWork() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive()) {   // a worker an earlier test left behind may have died with it
                shadowOf(looper).idle();
            }
        }
    }

    private static List<String> broadcasts() {
        final List<String> got = new ArrayList<String>();
        for (Intent b : shadowOf(Host.app()).getBroadcastIntents()) {
            final String status = b.getStringExtra(EXTRA + "STATUS");
            // Only the text after the action's last dot is kept: an action ending
            // ".PLAYLIST_NOT_LOADED" with STATUS "STALE" gives "PLAYLIST_NOT_LOADED STALE", and
            // one with no status gives just the name.
            got.add(b.getAction().replaceAll(".*\\.", "") + (status == null ? "" : " " + status));
        }
        return got;
    }

    @Test
    public void expandBuildsTheScreensTracksSavesThemAndLoadGivesThemBack() throws Exception {
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(expand()));
        final Playlist expanded = Audio324128_PlaylistManager.getCurrentPlaylist();
        assertEquals(PlaylistStatus.SAVED, Audio324128_PlaylistManager.readStatus(Host.app()));
        assertEquals(4, expanded.size());
        assertTrue(expanded.getItem(0).isAsset() && expanded.getItem(2).isCacheable() && expanded.getItem(3).type.isLiveStream());
        // openFd works only for an asset that is stored uncompressed, so a positive length shows
        // that the track file is packaged that way.
        assertTrue("stored whole", Host.app().getAssets().openFd(expanded.folder + "/" + expanded.getItem(1).uri).getLength() > 0);

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), send(load(DAY)));
        final Playlist loaded = Audio324128_PlaylistManager.getCurrentPlaylist();
        // A load builds a new Playlist object, which must still match the expanded one in tracks
        // and in order.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isSameAs(expanded) && loaded.hasSameOrder(expanded));
    }

    @Test
    public void missingOrStaleFileIsNotLoaded() throws Exception {
        // A fresh test has no playlist file yet, so the load reports NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), send(load(DAY)));
        final Playlist old = Audio324128_PlaylistManager.getCurrentPlaylist();
        // An expansion time two days back, checked against a one-day maximum age, makes the saved
        // file stale.
        old.timestamp = System.currentTimeMillis() - 2 * DAY;
        new Playlist.PlaylistLoader(old).save(Host.app(), FILE);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), send(load(DAY)));
        assertEquals("a max age of 0 takes any age", Arrays.asList("PLAYLIST_LOADED"), send(load(0)));
    }

    @Test
    public void cancelledManagerReportsCancelledStatus() {
        // The service is built directly rather than through Host, so the same instance takes both
        // commands, with start ids 1 and 2.
        final ServiceController<Audio324128_PlaylistManager> manager = Robolectric.buildService(Audio324128_PlaylistManager.class).create();
        manager.withIntent(request("CANCEL")).startCommand(0, 1);
        shadowOf(Host.app()).clearBroadcastIntents();
        // Because CANCEL came first, this LOAD ends with ERROR CANCELLED_LOADING and no load takes
        // place.
        manager.withIntent(load(DAY)).startCommand(0, 2);
        finishWork();
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), broadcasts());
    }

    @Test
    public void aFileThatCantBeReadEndsTheLoadInErrorLoading() throws Exception {
        // Mode 0 is MODE_PRIVATE, which truncates the file; closing it at once leaves zero bytes.
        Host.app().openFileOutput(FILE, 0).close();   // empty, as a save cut short leaves it
        for (String manager : MANAGERS) {
            // This LOAD carries no maximum age extra, so only the unreadable file decides the
            // outcome.
            assertEquals(manager, Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), send(request(manager, "LOAD")));
        }
        // After the failed loads the manager must no longer report that it is loading or
        // expanding.
        assertFalse(Audio324128_PlaylistManager.isLoadingOrExpanding(Host.app()));
    }

    @Test
    public void anExpandAfterACancelReportsOnlyTheCancel() throws Exception {
        // The file is saved so that each manager's LOAD below has a playlist to read.
        new Playlist.PlaylistLoader(Audio324128_PlaylistManager.getCurrentPlaylist()).save(Host.app(), FILE);
        for (String id : MANAGERS) {
            final ServiceController<? extends Service> manager = Robolectric.buildService(Class.forName(P + ".Audio" + id + "_PlaylistManager").asSubclass(Service.class)).create();
            manager.withIntent(request(id, "LOAD")).startCommand(0, 1);   // the playlist to expand
            finishWork();
            manager.withIntent(request(id, "CANCEL")).startCommand(0, 2);
            // Clearing after the cancel leaves only the broadcasts of the expand.
            shadowOf(Host.app()).clearBroadcastIntents();
            manager.withIntent(expand(id)).startCommand(0, 3);
            finishWork();
            assertEquals(id, Arrays.asList("ERROR CANCELLED_EXPANDING"), broadcasts());
        }
    }
}
