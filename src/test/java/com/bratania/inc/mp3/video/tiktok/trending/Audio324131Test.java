/*
 * Robolectric tests that run Audio324131 as a user runs it. setUp only starts the outside hosts
 * and the audio service, and each test calls open itself, which goes through the home screen and
 * waits for the list; so a test can change the hosts or the system state before the screen exists.
 * Small helpers read a view's text or visibility, tap a row and wait for playback, and read the
 * current index from the service's playlist. Tests cover the list, the player controls and seek
 * bar, and shuffle and repeat kept across a reopen. They also cover track info, setting ringtones
 * after the permission steps, share, the download cache, refresh, go-to-current, up navigation and
 * recreation.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.OutsideHosts;

import static com.bratania.inc.mp3.video.tiktok.trending.Host.until;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.choose;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.click;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.clickMenuItem;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.row;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.rowText;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.trackInfoDialog;
import static com.bratania.inc.mp3.video.tiktok.trending.ScreenActions.assertAssetsTrackInfoShowsAfterRecreation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio324131 run as a user runs it: opened from the home screen, on its own track data. */
@RunWith(RobolectricTestRunner.class)
public class Audio324131Test {

    /**
     * Titles in list order: index i is adapter position i, and the length is the row count open
     * waits for.
     */
    private static final String[] TITLES = {"Sound 5.1", "Sound 5.2", "Sound 5.3", "Radio 5"};
    /**
     * Positions by kind: 0 is a bundled asset, 2 a remote file and 3 the live stream. Position 1
     * serves as a second plain track.
     */
    private static final int ASSET = 0, REMOTE = 2, STREAM = 3;

    private OutsideHosts hosts;
    private AudioService player;
    private Audio324131 screen;
    private RecyclerView recycler;

    @Before
    public void setUp() {
        // The screen is not opened here, so the failed-fetch test can stop the hosts and the
        // ringtone test can set up the media store and app ops first.
        hosts = Host.startOutsideHostsAndAudioServices(true);
        player = Host.running(AudioService.class);
    }

    @After
    public void tearDown() {
        hosts.stop();
    }

    /** Opens the screen from the home screen, as a user does, and waits for its list. */
    private void open() {
        screen = Host.openFromHome(Audio324131.class);
        recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Besides the item count, at least one row must be attached as a child view, so that row
        // lookups find laid-out views.
        until(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == TITLES.length && recycler.getChildCount() > 0);
    }

    /**
     * Reads the text of a view on the screen itself, not one in a row or a dialog; id must name a
     * TextView.
     */
    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Clicks the row at position and returns only once the service reports that it is playing.
     */
    private void tap(int position) {
        row(screen, position).performClick();
        until(() -> player.isPlaying());
    }

    /**
     * The current item's index in the service's playlist, used in these tests as a track index
     * from 0 to 3.
     */
    private int current() {
        return player.getPlaylist().getCurrentIndex();
    }

    @Test
    public void theListShowsTheTracks() {
        open();
        for (int i = 0; i < TITLES.length; i++) {
            assertEquals(TITLES[i], rowText(screen, i, R.id.row_title));
        }
        assertEquals("A bundled sound", rowText(screen, ASSET, R.id.row_description));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        open();
        tap(1);
        assertEquals(TITLES[1], player.getCurrentItem().title);
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals(TITLES[1], text(R.id.track_title));
        // A one-minute track: the total reads "1:00", and the seek bar's max is its length in
        // milliseconds, 60000.
        assertEquals("1:00", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        // Running the main looper two seconds ahead moves the shown time to "0:02" and the bar to
        // at least 2000 ms.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals("Playing", rowText(screen, 1, R.id.row_state));

        click(screen, R.id.pause);
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // While paused, the current time blinks: it is hidden after the first 500 ms and shown
        // again after the next 500 ms.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse("the time blinks while paused", shown(R.id.time_current));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void pauseResumeStopNextPreviousAndSeek() {
        open();
        tap(0);
        // next and prev move the playlist index from 0 to 1 and back, and playback resumes each
        // time.
        click(screen, R.id.next);
        until(() -> current() == 1 && player.isPlaying());
        click(screen, R.id.prev);
        until(() -> current() == 0 && player.isPlaying());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the bar's listener as a user drag to 30000 ms; the service must then report 30000,
        // and the screen must show "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        Host.settle();
        assertEquals(30000, player.getPosition());
        assertEquals("0:30", text(R.id.time_current));

        click(screen, R.id.pause);
        assertTrue(player.isPaused());
        click(screen, R.id.play);
        until(() -> player.isPlaying());
        // Integer division drops the milliseconds played since the resume, so 30000 plus under
        // 1000 ms still gives 30; the check shows that resuming keeps the position.
        assertEquals(30, player.getPosition() / 1000);

        // Unlike pause, stop also resets the position the screen shows.
        clickMenuItem(screen, R.id.stop);
        assertTrue(player.isStopped());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeTheOrderAndAreRememberedWhenTheScreenOpensAgain() {
        open();
        // With repeat over all tracks, next from the last row (position 3) wraps round to index 0.
        clickMenuItem(screen, R.id.repeat_mode_all);
        tap(TITLES.length - 1);
        click(screen, R.id.next);
        until(() -> current() == 0);
        click(screen, R.id.indicator_repeat);   // all tracks -> off
        click(screen, R.id.indicator_repeat);   // off -> the current track
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        click(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        // Marks the current index before each of four next presses, so the starting track and the
        // next three are counted; all four must be marked.
        boolean[] played = new boolean[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            played[current()] = true;
            click(screen, R.id.next);
            until(() -> player.isPlaying());
        }
        assertTrue("the shuffled order plays every track once", played[0] && played[1] && played[2] && played[3]);

        // Finishing and opening again gives a new screen instance, so the checked modes below must
        // have been kept across the reopen.
        screen.finish();
        open();
        // The PopupMenu gives a Menu to inflate the options menu into, so onPrepareOptionsMenu can
        // mark the checked modes without an action bar.
        Menu menu = new PopupMenu(screen, recycler).getMenu();
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        clickMenuItem(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
    }

    @Test
    public void trackInfoShowsTheDialogForAnAssetARemoteFileAndALiveStream() {
        open();
        // The asset and remote rows show their title and the entry of the track-descriptions array
        // at the same position.
        for (int position : new int[] {ASSET, REMOTE}) {
            Dialog dialog = trackInfoDialog(screen, position);
            assertEquals(TITLES[position], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            assertEquals(screen.getResources().getStringArray(R.array.Audio324131_track_descriptions)[position],
                    ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
            dialog.cancel();
            // Android prepares a managed dialog at every showDialog; Robolectric's activity only
            // when it creates one, so the closed dialog is dropped for the next to be prepared.
            screen.removeDialog(2);
        }
        // The stream's dialog carries the now-playing text and the listener counts, and both
        // depend on the hosts started in setUp being up.
        Dialog dialog = trackInfoDialog(screen, STREAM);
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("DJ Trend - Summer Loop, Part 2"));
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString().contains("Current listeners: 14 (11 unique)"));
    }

    @Test
    public void aFailedTrackInfoFetchClosesTheProgressDialog() {
        hosts.stop();   // the stream's status page can't be had
        open();
        assertTrue(choose(screen, STREAM, R.string.audio_context_menu_track_info));
        // The toast names the stream's title inside error_updating_metadata, and the progress
        // dialog shown for the fetch must be gone afterwards.
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.error_updating_metadata, TITLES[STREAM]), ShadowToast.getTextOfLatestToast());
        assertNull("the progress dialog is removed", shadowOf(screen).getDialogById(3));
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmSetsTheDefaultAfterThePermissionSteps() {
        HostMediaStore.install();
        AppOpsManager appOps = (AppOpsManager) Host.app().getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings access starts out denied, so the first ringtone choice has to go through
        // the explaining dialog and the system's settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), Host.app().getPackageName(), AppOpsManager.MODE_ERRORED);
        open();

        assertTrue(choose(screen, ASSET, R.string.audio_context_menu_ringtone));
        // The write-settings step: the screen explains, the user goes on to the system's screen and allows it.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Access is allowed before the result comes back, as if the user had allowed it on the
        // settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), Host.app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // The storage step: the system asks, the user allows it.
        assertNotNull(shadowOf(screen).getLastRequestedPermission());
        // The grant is made before the callback, so any check made inside the callback sees
        // storage as allowed.
        shadowOf(Host.app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Once both steps pass, the default ringtone is set from the asset row.
        until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);

        // The notification and alarm choices that follow need no permission steps, since both
        // accesses are now held.
        assertTrue(choose(screen, ASSET, R.string.audio_context_menu_notification_sound));
        until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
        // The alarm is set from row 1, not from the asset, so its default must differ from the
        // notification's.
        assertTrue(choose(screen, 1, R.string.audio_context_menu_alarm_sound));
        until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM);
        assertFalse(alarm.equals(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION)));

        // A live stream can't be set: the toast names alarm_sound, and the alarm default stays the
        // one set from row 1.
        assertTrue(choose(screen, STREAM, R.string.audio_context_menu_alarm_sound));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareSendsATextNamingTheTrack() {
        open();
        assertTrue(choose(screen, REMOTE, R.string.audio_context_menu_share));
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
        HttpServer slow = Host.slowHost(done);
        // The current proxy port is saved so it can be put back afterwards. Pointing
        // http.proxyPort at the slow host sends requests that use the system proxy settings to
        // that host.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", String.valueOf(slow.getAddress().getPort()));
        try {
            open();
            // Before any download is running, choose must fail for the cancel entry.
            assertFalse(choose(screen, REMOTE, R.string.audio_context_menu_cancel_download));
            assertTrue(choose(screen, REMOTE, R.string.audio_context_menu_download));
            until(() -> rowText(screen, REMOTE, R.id.row_state).equals(screen.getString(R.string.audio_row_downloading)));
            assertTrue(choose(screen, REMOTE, R.string.audio_context_menu_cancel_download));
            until(() -> rowText(screen, REMOTE, R.id.row_state).isEmpty());
        } finally {
            // The latch is released before the server stops with no delay, so the slow host's
            // sending can end; the proxy port is restored even if a step above fails.
            done.countDown();
            slow.stop(0);
            System.setProperty("http.proxyPort", port);
        }
        // With the earlier proxy back in place, the same track now downloads fully.
        assertTrue(choose(screen, REMOTE, R.string.audio_context_menu_download));
        until(() -> rowText(screen, REMOTE, R.id.row_state).equals(screen.getString(R.string.audio_row_downloaded)));
        assertFalse("a live stream is not downloaded", choose(screen, STREAM, R.string.audio_context_menu_download));
        assertTrue(choose(screen, REMOTE, R.string.audio_context_menu_delete));
        until(() -> rowText(screen, REMOTE, R.id.row_state).isEmpty());
        // After the delete, the download entry can be chosen again.
        assertTrue(choose(screen, REMOTE, R.string.audio_context_menu_download));
    }

    /**
     * Counts the broadcasts whose action ends with the given suffix, so the prefix of the action
     * is not spelled out here.
     */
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
        // Keeps the playlist object from before the refresh: the refresh must replace it with a
        // new object that holds the same content.
        Playlist shown = player.getPlaylist();
        // The count before the refresh, so the check below asks for exactly one more.
        int expanded = broadcasts(".PLAYLIST_EXPANDED");
        clickMenuItem(screen, R.id.refresh);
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
        // After scrolling to the top, the stream row at position 3 has no view holder, so a
        // non-null holder after goto_current_track shows that the list scrolled to it.
        assertNull("the last track is out of view", recycler.findViewHolderForAdapterPosition(STREAM));
        clickMenuItem(screen, R.id.goto_current_track);
        assertNotNull(recycler.findViewHolderForAdapterPosition(STREAM));
        // No toast means the screen found a current track to go to.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upReturnsHome() {
        open();
        // The home item is clicked through the shadow, as the action bar's up button would do.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anAssetsTrackInfoOpenAtARotationShowsOnceThePlaylistIsLoaded() {
        // The same recreation check the other screens' tests use, given this screen's class and
        // its first title.
        assertAssetsTrackInfoShowsAfterRecreation(Audio324131.class, TITLES[0]);
    }
}
