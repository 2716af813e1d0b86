/*
 * Calls YouTubeFeedLoader's parse methods directly against failing answers. In each case the
 * method must return false, set errorMessage from youtube_feed_error with a code, and write no
 * ItemsTable rows. The first three calls are answered by OutsideHosts; the last runs after it is
 * stopped, so its request fails on the closed port.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.content.ContentResolver;
import android.net.Uri;

import com.bratania.inc.mp3.video.tiktok.trending.YouTubeContract.ItemsTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.OutsideHosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class YouTubeFeedLoaderTest {

    /**
     * Plain http, so requests go through the proxy, which gives https no tunnel.
     */
    private static final String API = "http://www.googleapis.com/youtube/v3/";

    @Test
    public void apiHttpAndConnectionErrorsGiveFalseAndTheirMessageAndStoreNothing() {
        ContentResolver resolver = Host.app().getContentResolver();
        YouTubeFeedLoader loader = new YouTubeFeedLoader(Host.app());
        OutsideHosts hosts = OutsideHosts.start();
        try {
            // The API's error answer names its code.
            assertFalse(loader.parsePlaylistItems(Uri.parse(API + "playlistItems?part=snippet&playlistId=PLnone"), 1, resolver));
            // 404 is the code in the error body that the served API returns for an unknown
            // playlist.
            assertEquals(Host.app().getString(R.string.youtube_feed_error, 404), loader.errorMessage);
            // A channel that the API doesn't know has no uploads to go on to.
            assertFalse(loader.parseChannels(Uri.parse(API + "channels?part=contentDetails&id=UCnone"), 1, resolver));
            // An unknown channel id gets status 200 with an empty items list, so the reported code
            // is ERROR_RESPONSE instead of an HTTP status.
            assertEquals(Host.app().getString(R.string.youtube_feed_error, YouTubeFeedLoader.ERROR_RESPONSE), loader.errorMessage);
            // A status other than 200 without an API error in the body.
            assertFalse(loader.parseSearch(Uri.parse("http://www.googleapis.com/none/search"), 1, resolver));
            // A path outside /youtube/v3/ with no file under stubs/www gets a 404 with an empty
            // body.
            assertEquals(Host.app().getString(R.string.youtube_feed_error, 404), loader.errorMessage);
        } finally {
            hosts.stop();
        }
        // After stop, the proxy settings point at a closed port, so the connection itself fails
        // and ERROR_CONNECTION is reported.
        assertFalse(loader.parseSearch(Uri.parse(API + "search?part=snippet&channelId=UCdanceHits"), 1, resolver));
        assertEquals(Host.app().getString(R.string.youtube_feed_error, YouTubeFeedLoader.ERROR_CONNECTION), loader.errorMessage);
        // None of the four failing calls left a row in ItemsTable.
        assertEquals(0, resolver.query(ItemsTable.CONTENT_URI, null, null, null, null).getCount());
    }
}
