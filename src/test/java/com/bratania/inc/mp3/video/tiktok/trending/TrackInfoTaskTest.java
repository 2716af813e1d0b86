/*
 * Tests AudioLoader, AssetInfoTask and DownloadInfoTask through run. run executes a task, waits
 * for its background work, then idles the main looper so the listener callback fires and is
 * recorded in got. Tags come from ShadowMediaMetadataRetriever, registered for the same DataSource
 * the task will open, and stream status pages are served by OutsideHosts. The listener a task is
 * built with decides what each run returns: a DownloadResult or Exception, a TrackInfo, or null.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.OutsideHosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * Every callback appends here whatever its type, so run can hand back one result per task in
     * call order.
     */
    private final List<Object> got = new ArrayList<>();
    private final OnPodcastInfoEventListener listener = new OnPodcastInfoEventListener() {
        @Override
        public void onGotInfo(DownloadResult result) {
            got.add(result);
        }

        @Override
        public void onInfoNotFound(Exception exception) {
            got.add(exception);
        }
    };
    private final TrackInfoListener trackInfoListener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            got.add(trackInfo);
        }
    };

    @SafeVarargs
    private final <S> Object run(InfoLoadTask<S> task, S... source) throws Exception {
        // get, limited to 20 seconds, returns once the background work is done. The result
        // callback is posted to the main looper, so idling it is what actually delivers the result
        // to the listener.
        task.execute(source).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // Throws IndexOutOfBoundsException when no callback ran.
        return got.remove(0);
    }

    /**
     * The retriever shadow returns these tags only when the task sets an equal data source, either
     * the same descriptor, offset and length, or the same URL and headers.
     */
    private static void tag(DataSource source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @Test
    public void streamStatusPageReachesTheResultAndAMissingOneIsAFailure() throws Exception {
        OutsideHosts hosts = OutsideHosts.start();
        try {
            DownloadResult result = (DownloadResult) run(new AudioLoader(listener), "http://radio.trending.test/Audio323487/stream");
            // These values are the ones parsed from the status page served for that host.
            assertEquals(14, result.currentListeners);
            assertEquals(1, result.streamStatus);
            assertEquals(52, result.peakListeners);
            assertEquals(500, result.maxListeners);
            assertEquals(11, result.uniqueListeners);
            assertEquals(128, result.bitrate);
            assertEquals("DJ Trend - Summer Loop, Part 2", result.getStreamTitle());
            // A host with no file under stubs/www gets a 404, which the test expects to reach
            // onInfoNotFound as an Exception.
            assertTrue(run(new AudioLoader(listener), "http://offline.trending.test/live") instanceof Exception);
        } finally {
            hosts.stop();
        }
    }

    @Test
    public void assetAndRemoteFileGiveTheRetrieversTags() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        // The temp file is empty; only the descriptor, offset 0 and length matter, because the
        // tags are registered for exactly that source.
        AssetFileDescriptor afd = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        tag(DataSource.toDataSource(afd.getFileDescriptor(), 0, file.length()), "Asset Artist", "Asset Album", "2019");
        TrackInfo info = (TrackInfo) run(new AssetInfoTask(trackInfoListener), afd);
        assertEquals("Asset Artist", info.artist);
        assertEquals("Asset Album", info.album);
        assertEquals("2019", info.year);

        String url = "http://media.trending.test/Audio324130/a.mp3";
        tag(DataSource.toDataSource(url, new HashMap<String, String>()), "Remote Artist", "Remote Album", "2021");
        info = (TrackInfo) run(new DownloadInfoTask(trackInfoListener), url);
        assertEquals("Remote Artist", info.artist);
        assertEquals("Remote Album", info.album);
        assertEquals("2021", info.year);
        // The screens' listener gets the shared empty status for a file.
        assertSame(DownloadResult.empty(), run(new DownloadInfoTask(listener), url));
    }

    @Test
    public void aFileThatCannotBeReadIsAFailure() throws Exception {
        String url = "http://media.trending.test/Audio324130/gone.mp3";
        // addException makes the retriever throw this exception when the task sets that URL.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()), new IllegalArgumentException("gone"));
        // The same failure reaches the podcast-info listener as the exception itself, while the
        // track-info listener receives null.
        assertTrue(run(new DownloadInfoTask(listener), url) instanceof IllegalArgumentException);
        assertNull(run(new DownloadInfoTask(trackInfoListener), url));
    }
}
