/*
 * Robolectric tests of one audio screen opened from the home screen. Each test starts the outside
 * hosts and audio services, opens the screen, waits until the recycler shows four rows, and then
 * drives it the way a user would: tapping a row, asking for a stream's track info, and downloading
 * and deleting a remote track through the context menu. until polls a condition, and the hosts are
 * stopped after every test.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.OutsideHosts;

import static com.bratania.inc.mp3.video.tiktok.trending.Host.until;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.choose;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.row;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.rowText;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.trackInfoDialog;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.assertAssetsTrackInfoShowsAfterRecreation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Audio323487 where its paths differ from the other screens': opened from home, on its own track data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")   // tall enough for all four rows
public class Audio323487Test {

    /**
     * Row indices of the remote track and the live stream in the screen's list of four.
     */
    private static final int REMOTE = 2, STREAM = 3;

    private OutsideHosts hosts;
    private AudioService player;
    private Audio323487 screen;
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

    private void open() {
        screen = Host.openFromHome(Audio323487.class);
        recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Uses the child count, not the item count, so it waits until all four rows are laid out,
        // which the tall qualifier allows.
        until(() -> recycler.getAdapter() != null && recycler.getChildCount() == 4);
    }

    @Test
    public void openedFromHomeATappedTrackPlays() {
        open();
        // The second row, index 1.
        row(screen, 1).performClick();
        until(() -> player.isPlaying());
        assertEquals("Sound 1.2", player.getCurrentItem().title);
        // The title in the screen's controls must match the player's current item.
        assertEquals("Sound 1.2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertTrue(screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsSongAndStatus() {
        open();
        Dialog dialog = trackInfoDialog(screen, STREAM);
        // Only the end of the title text is checked.
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("DJ Trend - Summer Loop, Part 2"));
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString().contains("Current listeners: 14 (11 unique)"));
    }

    @Test
    public void aRemoteTrackIsDownloadedAndDeletedInTheScreensOwnCache() {
        final List<String> loaded = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before open so that the load the screen starts right away is recorded; it
        // collects the FILENAME extra of every LOADED broadcast.
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded.add(intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FILENAME"));
            }
        }, filter);
        open();
        until(() -> !loaded.isEmpty());
        // Exactly one load, and it is this screen's own cache file.
        assertEquals(Arrays.asList("Audio323487_cache.dat"), loaded);
        // The download entry in the remote row's context menu must be picked.
        assertTrue(choose(screen, REMOTE, R.string.audio_context_menu_download));
        until(() -> rowText(screen, REMOTE, R.id.row_state).equals(screen.getString(R.string.audio_row_downloaded)));
        assertTrue(choose(screen, REMOTE, R.string.audio_context_menu_delete));
        // An empty state text means the track is no longer downloaded.
        until(() -> rowText(screen, REMOTE, R.id.row_state).isEmpty());
    }

    @Test
    public void anAssetsTrackInfoOpenAtARotationShowsOnceThePlaylistIsLoaded() {
        // Hands off to the shared check with this screen's class and the title of the asset track.
        assertAssetsTrackInfoShowsAfterRecreation(Audio323487.class, "Sound 1.1");
    }
}
