/*
 * Tests AudioCacheService through its start intents, bound calls and broadcasts. setUp marks
 * external storage as mounted, starts the stub hosts, takes the remote track of Audio323487 and
 * registers a receiver that appends every cache broadcast and the saver's action to broadcasts in
 * arrival order. Tests send an action with startCache or call the bound service, then await takes
 * the next matching broadcast out of the list, while statuses reads status changes without
 * removing them. The local until keeps idling the main looper so that broadcasts posted from
 * background work reach the receiver. The tests cover download and the saved index, delete, a
 * delete that ends after the service stopped, cancel, and failed downloads.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubs.OutsideHosts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name; names are built as P plus a part such as
     * "AudioCache.broadcast." and a suffix, so they must match the service's strings exactly.
     */
    private static final String P = "com.bratania.inc.mp3.video.tiktok.trending.";

    /**
     * Filled by the receiver; await removes what it matches, so one broadcast is never matched
     * twice.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private OutsideHosts hosts;
    /** The screen's remote track. */
    private String track;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        hosts = OutsideHosts.start();
        // Index 2 of the track list is the remote file.
        track = Host.app().getResources().getStringArray(R.array.Audio323487_track_files)[2];
        // Listens to the saver's action plus the six cache broadcasts named by suffix below.
        IntentFilter filter = new IntentFilter(AudioCacheService.AudioCacheSaverReceiver.ACTION_SAVED);
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "DELETED", "LOADED", "ERROR"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        hosts.stop();
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheAndTheSavedIndexKeepsIt() throws Exception {
        AudioCacheService cache = Host.bindable(AudioCacheService.class);
        cache.loadCache("Audio323487_cache.dat");   // as the screen does once the service connects
        // Waits for LOADED so the download below starts after the index file has been read.
        Host.settle();
        await("LOADED");
        // autoPlay true, which DOWNLOADED must carry back.
        startCache("DOWNLOAD", track, true);
        // The destination given when the transfer starts must be the one reported when it ends.
        String toPath = await("DOWNLOADING").getStringExtra(P + "extra.TO_PATH");
        Intent downloaded = await("DOWNLOADED");
        assertEquals(toPath, downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertTrue(downloaded.getBooleanExtra(P + "extra.AUTOPLAY", false));
        // Reads every status change for the track without consuming it: queued, then downloading,
        // then downloaded, in that order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(track));
        // The downloaded bytes must equal the stub site's file at the same path as the track URI.
        assertArrayEquals(Files.readAllBytes(new File("stubs/www/media.trending.test" + Uri.parse(track).getPath()).toPath()),
                Files.readAllBytes(new File(toPath).toPath()));

        // Stopping the service triggers the index save; waiting for ACTION_SAVED makes the next
        // instance read what was written.
        Host.app().stopService(new Intent(Host.app(), AudioCacheService.class));
        Host.settle();
        await(AudioCacheService.AudioCacheSaverReceiver.ACTION_SAVED);
        AudioCacheService restarted = Host.bindable(AudioCacheService.class);
        // A new instance, so isCached and the path below can only come from the saved index file.
        assertNotSame(cache, restarted);
        restarted.loadCache("Audio323487_cache.dat");
        Host.settle();
        await("LOADED");
        assertTrue(restarted.isCached(track));
        assertEquals(toPath, restarted.getFilePath(track));
    }

    @Test
    public void deleteRemovesTheDownloadedFileAndResetsItsEntry() {
        // autoPlay false, since only the file matters here.
        startCache("DOWNLOAD", track, false);
        String toPath = await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        startCache("DELETE", track, false);
        assertEquals(toPath, await("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(toPath).exists());
        AudioCacheService cache = Host.bindable(AudioCacheService.class);
        assertFalse(cache.isCached(track));
        // After a delete the entry is reset to READY rather than removed.
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(track));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceStoppedIsStillReported() {
        startCache("DOWNLOAD", track, false);
        String toPath = await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        List<Runnable> deletes = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the delete can be held back until after
        // the service has stopped.
        ShadowPausedAsyncTask.overrideExecutor(deletes::add);
        startCache("DELETE", track, false);
        Host.app().stopService(new Intent(Host.app(), AudioCacheService.class));
        Host.settle();
        // Runs the held delete only now; its DELETED broadcast must still arrive and the file must
        // be gone.
        deletes.forEach(Runnable::run);
        assertEquals(toPath, await("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(toPath).exists());
    }

    @Test
    public void cancellingARunningDownloadStopsItAndLeavesNoFile() throws Exception {
        // A host that sends a long track slowly, so the transfer is still running when cancelled.
        final CountDownLatch done = new CountDownLatch(1);
        // The slow host keeps sending until the latch is counted down in the finally block.
        HttpServer slow = Host.slowHost(done);
        System.setProperty("http.proxyPort", String.valueOf(slow.getAddress().getPort()));
        try {
            String uri = "http://media.trending.test/Audio323487/slow.mp3";
            AudioCacheService cache = Host.bindable(AudioCacheService.class);
            cache.download(uri, false, false);
            Host.settle();
            await("DOWNLOADING");
            cache.cancelDownload(uri);
            Host.settle();
            // Polled rather than asserted at once, because the cancelled state may be set after
            // the settle returns.
            until(() -> cache.getStatus(uri) == CacheItem.CacheState.CANCELLED);
            // No file with "slow" in its name may be left in the cache directory.
            assertEquals(0, new File(cache.getCacheDirPath()).list((dir, name) -> name.contains("slow")).length);
        } finally {
            done.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void aMissingTrackOrAPageInPlaceOfAudioIsReportedAsFailed() {
        AudioCacheService cache = Host.bindable(AudioCacheService.class);
        // A missing file on the stub host and a URL that returns a web page instead of audio must
        // both end as ERROR.
        for (String uri : new String[]{"http://media.trending.test/Audio323487/missing.mp3", "http://www.youtube.com/"}) {
            startCache("DOWNLOAD", uri, false);
            // The ERROR broadcast names the URI in its FILE extra.
            assertTrue(await("ERROR").getStringExtra(P + "extra.FILE").contains(uri));
            assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(uri));
            assertFalse(cache.isCached(uri));
        }
    }

    /** Sends a cache action the way a screen does when it has no binding to the service. */
    private static void startCache(String action, String uri, boolean autoPlay) {
        // An explicit intent to the service, with the action built from the prefix, for example P
        // + "AudioCache.action.DOWNLOAD".
        Intent intent = new Intent(P + "AudioCache.action." + action, null, Host.app(), AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        intent.putExtra(P + "extra.AUTOPLAY", autoPlay);
        Host.app().startService(intent);
        // Lets the service handle the start before the caller awaits its broadcasts.
        Host.settle();
    }

    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(P + "extra.FILE")))
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
        return statuses;
    }

    /** Waits for the next broadcast of the action (a cache broadcast when given as its last part). */
    private Intent await(String action) {
        // A name with a dot is used whole, like ACTION_SAVED; "LOADED" becomes P +
        // "AudioCache.broadcast.LOADED".
        final String full = action.contains(".") ? action : P + "AudioCache.broadcast." + action;
        final Intent[] found = new Intent[1];
        until(() -> {
            // Scans oldest first and removes only the first match; other broadcasts stay for later
            // awaits.
            for (Iterator<Intent> it = broadcasts.iterator(); it.hasNext(); ) {
                Intent intent = it.next();
                if (intent.getAction().equals(full)) {
                    it.remove();
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Runs the main looper while the services' background work goes on, until the condition holds. */
    private static void until(java.util.function.BooleanSupplier condition) {
        // Fails the test after ten seconds without the condition.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            try {
                // Gives background threads time to run; the idle after it then runs what they
                // posted to the main looper, such as broadcast deliveries.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
