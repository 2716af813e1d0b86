package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.OutsideHosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Audio324131 run as a user runs it: opened from the home screen, on its own track data. */
@RunWith(RobolectricTestRunner.class)
public class Audio324131Test {

    private static final String[] TITLES = {"Sound 5.1", "Sound 5.2", "Sound 5.3", "Radio 5"};
    private static final int ASSET = 0, REMOTE = 2, STREAM = 3;

    private OutsideHosts hosts;
    private AudioService player;
    private Audio324131 screen;
    private RecyclerView recycler;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        hosts = OutsideHosts.start();
        Host.bindable(AudioCacheService.class);
        player = Host.bindable(AudioService.class);
    }

    @After
    public void tearDown() {
        hosts.stop();
    }

    /** Opens the screen from the home screen, as a user does, and waits for its list. */
    private void open() {
        Activity home = Host.launch().get();
        String[] classes = home.getResources().getStringArray(R.array.home_screen_classes);
        shadowOf((ListView) home.findViewById(R.id.screens)).performItemClick(Arrays.asList(classes).indexOf(Audio324131.class.getName()));
        screen = (Audio324131) Host.startNextActivity().get();
        recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        until(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == TITLES.length && recycler.getChildCount() > 0);
    }

    /** Runs the app's services and main looper while their background work goes on, until the condition holds. */
    private static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Host.settle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The row, scrolled into view when it is not shown. */
    private View row(int position) {
        if (recycler.findViewHolderForAdapterPosition(position) == null) {
            recycler.scrollToPosition(position);
            ShadowLooper.idleMainLooper();
        }
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Host.settle();
    }

    private void tap(int position) {
        row(position).performClick();
        until(() -> player.isPlaying());
    }

    /** The row's context menu, as a long press opens it. */
    private ContextMenu contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** Chooses the item with the title from the row's context menu; false when it is not offered. */
    private boolean choose(int position, int title) {
        ContextMenu menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(menu.getItem(i));
                Host.settle();
                return true;
            }
        }
        return false;
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        Host.settle();
    }

    private int current() {
        return player.getPlaylist().getCurrentIndex();
    }

    @Test
    public void theListShowsTheTracks() {
        open();
        for (int i = 0; i < TITLES.length; i++) {
            assertEquals(TITLES[i], rowText(i, R.id.row_title));
        }
        assertEquals("A bundled sound", rowText(ASSET, R.id.row_description));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        open();
        tap(1);
        assertEquals(TITLES[1], player.getCurrentItem().title);
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals(TITLES[1], text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals("Playing", rowText(1, R.id.row_state));

        click(R.id.pause);
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse("the time blinks while paused", shown(R.id.time_current));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void pauseResumeStopNextPreviousAndSeek() {
        open();
        tap(0);
        click(R.id.next);
        until(() -> current() == 1 && player.isPlaying());
        click(R.id.prev);
        until(() -> current() == 0 && player.isPlaying());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        Host.settle();
        assertEquals(30000, player.getPosition());
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(player.isPaused());
        click(R.id.play);
        until(() -> player.isPlaying());
        assertEquals(30, player.getPosition() / 1000);

        menu(R.id.stop);
        assertTrue(player.isStopped());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeTheOrderAndAreRememberedWhenTheScreenOpensAgain() {
        open();
        menu(R.id.repeat_mode_all);
        tap(TITLES.length - 1);
        click(R.id.next);
        until(() -> current() == 0);
        click(R.id.indicator_repeat);   // all tracks -> off
        click(R.id.indicator_repeat);   // off -> the current track
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        boolean[] played = new boolean[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            played[current()] = true;
            click(R.id.next);
            until(() -> player.isPlaying());
        }
        assertTrue("the shuffled order plays every track once", played[0] && played[1] && played[2] && played[3]);

        screen.finish();
        open();
        Menu menu = new PopupMenu(screen, recycler).getMenu();
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
    }

    /** Shows the track info of a row and returns the dialog once the progress dialog is gone. */
    private Dialog trackInfo(int position) {
        assertTrue(choose(position, R.string.audio_context_menu_track_info));
        until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoShowsTheDialogForAnAssetARemoteFileAndALiveStream() {
        open();
        for (int position : new int[] {ASSET, REMOTE}) {
            Dialog dialog = trackInfo(position);
            assertEquals(TITLES[position], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            assertEquals(screen.getResources().getStringArray(R.array.Audio324131_track_descriptions)[position],
                    ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
            dialog.cancel();
            // Android prepares a managed dialog at every showDialog; Robolectric's activity only
            // when it creates one, so the closed dialog is dropped for the next to be prepared.
            screen.removeDialog(2);
        }
        Dialog dialog = trackInfo(STREAM);
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("DJ Trend - Summer Loop, Part 2"));
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString().contains("Current listeners: 14 (11 unique)"));
    }

    @Test
    public void aFailedTrackInfoFetchClosesTheProgressDialog() {
        hosts.stop();   // the stream's status page can't be had
        open();
        assertTrue(choose(STREAM, R.string.audio_context_menu_track_info));
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.error_updating_metadata, TITLES[STREAM]), ShadowToast.getTextOfLatestToast());
        assertNull("the progress dialog is removed", shadowOf(screen).getDialogById(3));
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmSetsTheDefaultAfterThePermissionSteps() {
        HostMediaStore.install();
        AppOpsManager appOps = (AppOpsManager) Host.app().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), Host.app().getPackageName(), AppOpsManager.MODE_ERRORED);
        open();

        assertTrue(choose(ASSET, R.string.audio_context_menu_ringtone));
        // The write-settings step: the screen explains, the user goes on to the system's screen and allows it.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), Host.app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // The storage step: the system asks, the user allows it.
        assertNotNull(shadowOf(screen).getLastRequestedPermission());
        shadowOf(Host.app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);

        assertTrue(choose(ASSET, R.string.audio_context_menu_notification_sound));
        until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
        assertTrue(choose(1, R.string.audio_context_menu_alarm_sound));
        until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM);
        assertFalse(alarm.equals(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION)));

        assertTrue(choose(STREAM, R.string.audio_context_menu_alarm_sound));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareSendsATextNamingTheTrack() {
        open();
        assertTrue(choose(REMOTE, R.string.audio_context_menu_share));
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String uri = screen.getResources().getStringArray(R.array.Audio324131_track_files)[REMOTE];
        assertEquals(screen.getString(R.string.listening_to, TITLES[REMOTE] + " " + uri), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadCancelAndDeleteOfARemoteTrackGoThroughTheCacheAndTheRowShowsTheState() throws Exception {
        // A host that sends the track slowly, so that its download is still running when cancelled.
        CountDownLatch done = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 1 << 20);
            try (OutputStream body = exchange.getResponseBody()) {
                while (!done.await(20, TimeUnit.MILLISECONDS)) {
                    body.write(new byte[1024]);
                    body.flush();
                }
            } catch (IOException | InterruptedException e) {
                // the downloader hung up
            }
        });
        slow.start();
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", String.valueOf(slow.getAddress().getPort()));
        try {
            open();
            assertFalse(choose(REMOTE, R.string.audio_context_menu_cancel_download));
            assertTrue(choose(REMOTE, R.string.audio_context_menu_download));
            until(() -> rowText(REMOTE, R.id.row_state).equals(screen.getString(R.string.audio_row_downloading)));
            assertTrue(choose(REMOTE, R.string.audio_context_menu_cancel_download));
            until(() -> rowText(REMOTE, R.id.row_state).isEmpty());
        } finally {
            done.countDown();
            slow.stop(0);
            System.setProperty("http.proxyPort", port);
        }
        assertTrue(choose(REMOTE, R.string.audio_context_menu_download));
        until(() -> rowText(REMOTE, R.id.row_state).equals(screen.getString(R.string.audio_row_downloaded)));
        assertFalse("a live stream is not downloaded", choose(STREAM, R.string.audio_context_menu_download));
        assertTrue(choose(REMOTE, R.string.audio_context_menu_delete));
        until(() -> rowText(REMOTE, R.id.row_state).isEmpty());
        assertTrue(choose(REMOTE, R.string.audio_context_menu_download));
    }

    private static int broadcasts(String action) {
        int n = 0;
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
            n += intent.getAction().endsWith(action) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        open();
        Playlist shown = player.getPlaylist();
        int expanded = broadcasts(".PLAYLIST_EXPANDED");
        menu(R.id.refresh);
        until(() -> player.getPlaylist() != shown);
        assertEquals(expanded + 1, broadcasts(".PLAYLIST_EXPANDED"));
        assertTrue(player.getPlaylist().isSameAs(shown));
        assertEquals(TITLES.length, recycler.getAdapter().getItemCount());
    }

    @Test
    public void goToCurrentTrackScrollsToIt() {
        open();
        tap(STREAM);
        recycler.scrollToPosition(0);
        ShadowLooper.idleMainLooper();
        assertNull("the last track is out of view", recycler.findViewHolderForAdapterPosition(STREAM));
        menu(R.id.goto_current_track);
        assertNotNull(recycler.findViewHolderForAdapterPosition(STREAM));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upReturnsHome() {
        open();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
