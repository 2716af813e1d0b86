package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import stubs.OutsideHosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Audio324130, opened from the home screen: its track info goes through its helpers $16..$19. */
@RunWith(RobolectricTestRunner.class)
public class Audio324130Test {

    private static final int REMOTE = 2, STREAM = 3;

    private OutsideHosts hosts;
    private AudioService player;
    private Audio324130 screen;
    private RecyclerView recycler;
    private String[] files;

    @Before
    public void setUp() {
        hosts = OutsideHosts.start();
        Host.bindable(AudioCacheService.class);
        player = Host.bindable(AudioService.class);
        Activity home = Host.launch().get();
        String[] classes = home.getResources().getStringArray(R.array.home_screen_classes);
        shadowOf((ListView) home.findViewById(R.id.screens)).performItemClick(Arrays.asList(classes).indexOf(Audio324130.class.getName()));
        screen = (Audio324130) Host.startNextActivity().get();
        recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        files = screen.getResources().getStringArray(R.array.Audio324130_track_files);
        until(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 4);
    }

    @After
    public void tearDown() {
        if (hosts != null) {
            hosts.stop();
        }
    }

    private static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Host.settle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private View row(int position) {
        recycler.scrollToPosition(position);
        Host.settle();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Asks for the row's track info from its context menu, as a long press offers it. */
    private void trackInfo(int position) {
        ContextMenu menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                screen.onContextItemSelected(menu.getItem(i));
                Host.settle();
                return;
            }
        }
        fail("no track info item");
    }

    /** The track info dialog, once it shows. */
    private Dialog infoDialog() {
        until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void aTappedTrackPlays() {
        row(STREAM).performClick();
        until(() -> player.isPlaying());
        assertEquals("Radio 4", player.getCurrentItem().title);
    }

    @Test
    public void aStreamsTrackInfoShowsItsStatus() {
        trackInfo(STREAM);
        Dialog dialog = infoDialog();
        assertTrue(text(dialog, R.id.title_text).endsWith("DJ Trend - Summer Loop, Part 2"));
        assertTrue(text(dialog, R.id.shoutcast_text).contains("Current listeners: 14 (11 unique)"));
    }

    @Test
    public void aFilesTrackInfoShowsItsTags() {
        DataSource source = DataSource.toDataSource(files[REMOTE], new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        trackInfo(REMOTE);
        Dialog dialog = infoDialog();
        assertEquals("Sound 4.3", text(dialog, R.id.title_text));
        assertEquals("Remote Artist", text(dialog, R.id.artist_text));
        assertEquals("2021", text(dialog, R.id.year_text));
        assertEquals("A sound from the web", text(dialog, R.id.description_text));
    }

    @Test
    public void aFailedStreamLookupToastsAndIsNotRepeated() {
        hosts.stop();
        hosts = null;
        trackInfo(STREAM);
        until(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(files[STREAM], screen.lastBadHtml);
        // Asked again, the stream is shown at once with the item's own title and description.
        trackInfo(STREAM);
        Dialog dialog = infoDialog();
        assertEquals("Radio 4", text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
        assertEquals("A live stream", text(dialog, R.id.description_text));
    }
}
