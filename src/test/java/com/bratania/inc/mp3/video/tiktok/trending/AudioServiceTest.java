/*
 * Tests AudioService, and SoundboardService, by sending start intents and recording broadcasts.
 * Before each test, a receiver turns every playback broadcast into a string of its action and main
 * extra in events, and the service is bound as a screen binds it. Tests build Audio324131's
 * playlist or a small one, play a track with play(), advance the main looper's clock with elapse
 * to stand in for playing time, and compare takeEvents against the expected sequence. They cover
 * preparing and playing, pause, resume, seek and stop, next and previous under repeat and shuffle,
 * completion, preparation errors, audio focus, a download that autoplays, soundboard commands and
 * the blink timer.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.IBinder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Unlike the cache test's prefix this has no trailing dot, so each name adds one.
     */
    private static final String P = "com.bratania.inc.mp3.video.tiktok.trending";

    /**
     * Filled by the receiver in arrival order; takeEvents drains it, and some assertions read it
     * directly.
     */
    private final List<String> events = new ArrayList<String>();
    private AudioService service;

    /** Audio324131's playlist as the screen builds it: two assets, a remote file and a stream. */
    private static Playlist screen() {
        // Built as the screen builds it, with the playlist id and class name set before build.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Host.app());
        builder.playlistId = "Audio324131/playlist_805066_495624_324131";
        builder.fromResources(Host.app(), R.array.Audio324131_track_files, R.array.Audio324131_track_titles,
                R.array.Audio324131_track_descriptions, R.array.Audio324131_track_types);
        builder.className = P + ".Audio324131";
        return builder.build();
    }

    /** Binds the service as a screen does and listens to its broadcasts. */
    private <T extends AudioService> T bind(Class<T> cls) {
        Host.bindable(cls);
        final List<AudioService> bound = new ArrayList<AudioService>();
        // Binds with the START action and player type 0, and BIND_AUTO_CREATE so binding also
        // creates the service.
        Host.app().bindService(new Intent(P + ".audio.action.START", null, Host.app(), cls).putExtra(P + ".extra.PLAYER_TYPE", 0),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        // The binder's serviceReference gives the service instance itself, which
                        // the tests then call directly.
                        bound.add((AudioService) ((ServiceBinder) binder).serviceReference.get());
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        // onServiceConnected runs during the settle, so bound has its one entry before get(0).
        Host.settle();
        return cls.cast(bound.get(0));
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + ".broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix and keeps one extra per action; TRACK_CHANGED has no error
                // message, so it is recorded as the bare action, while a pause gives, for example,
                // "POSITION_CHANGED 5000".
                String action = intent.getAction().substring((P + ".broadcast.").length());
                Object extra = action.equals("STATE_CHANGED") ? intent.getStringExtra(P + ".extra.STATE")
                        : action.equals("POSITION_CHANGED") ? intent.getIntExtra(P + ".extra.SEEK_POSITION", -1)
                        : action.equals("NOW_PLAYING_TEXT_CHANGED") ? intent.getStringExtra(P + ".extra.NOW_PLAYING_TEXT")
                        : intent.getStringExtra(P + ".extra.ERROR_MESSAGE");
                events.add(extra == null ? action : action + " " + extra);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // Every test starts bound to AudioService; the soundboard test rebinds.
        service = bind(AudioService.class);
    }

    private void command(String action, Integer index) {
        // Sent to service.getClass(), so after the soundboard test rebinds, its commands go to
        // SoundboardService.
        Intent intent = new Intent(action, null, Host.app(), service.getClass());
        // Only play and the soundboard's play carry an index; pause, stop, next and the rest send
        // none.
        if (index != null) {
            intent.putExtra(P + ".extra.TRACK_INDEX", index);
        }
        Host.app().startService(intent);
        Host.settle();
    }

    private void play(Playlist playlist, int index) {
        service.setPlaylist(playlist);
        // Cleared before every play so the error count only reflects this playlist.
        service.errorCount = 0;
        service.setAutoPlay(false);
        command(service.getPlayAction(), index);
    }

    private List<String> takeEvents() {
        List<String> taken = new ArrayList<String>(events);
        events.clear();
        return taken;
    }

    private static void elapse(int seconds) {
        // Advances the looper's clock; playback position follows it, so three seconds gives a
        // position of 3000.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void playingATrackIndexPreparesAndPlaysIt() {
        Playlist playlist = screen();
        play(playlist, 1);
        // A new track reports the change, its text, then preparing and playing, in that order.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Sound 5.2", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), takeEvents());
        assertTrue("an asset plays from the playlist's folder", service.isPlaying() && service.hasTrack() && !service.isStreaming());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(60000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        elapse(3);
        assertEquals(3000, service.getPosition());
    }

    @Test
    public void pauseResumeSeekAndStop() {
        Playlist playlist = screen();
        play(playlist, 0);
        elapse(5);
        // Drains the start-up events so only the pause's events are compared.
        takeEvents();

        command(service.getPauseAction(), null);
        // Pausing after five seconds reports the state, then the position 5000.
        assertEquals(Arrays.asList("STATE_CHANGED Paused", "POSITION_CHANGED 5000"), takeEvents());
        elapse(5);
        // While paused, time passing does not move the position.
        assertEquals(5000, service.getPosition());

        // The play button resumes the paused track where it was.
        command(service.getPlayAction(), playlist.getCurrentIndex());
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), takeEvents());
        service.seekTo(30000);
        // The seek broadcast is delivered only when the looper runs.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("POSITION_CHANGED 30000"), takeEvents());
        assertEquals(30000, service.getPosition());
        // Index 3 is the live stream.
        command(service.getPlayAction(), 3);
        takeEvents();
        service.seekTo(30000);
        // Checks events directly: the seek on a stream sent nothing and left the position at 0.
        assertTrue("a live stream can't seek", events.isEmpty() && service.getPosition() == 0);

        command(service.getStopAction(), null);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), takeEvents());
        assertTrue(service.isStopped() && !service.hasTrack());
        // With no track the position is -1.
        assertEquals(-1, service.getPosition());
        assertSame("the playlist stays", playlist, service.getPlaylist());
        // Play with an index starts the stopped stream again while the playlist is kept.
        command(service.getPlayAction(), 3);
        assertTrue("a stopped track starts again", service.isPlaying() && service.isStreaming());
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist playlist = screen();
        // ALL_TRACKS makes next from the last track, index 3, wrap to index 0, "Sound 5.1".
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        play(playlist, 3);
        takeEvents();
        command(service.getNextAction(), null);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Sound 5.1", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), takeEvents());
        command(service.getPreviousAction(), null);
        // And previous from index 0 wraps back to index 3.
        assertSame("previous wraps under ALL_TRACKS", playlist.getItem(3), service.getCurrentItem());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        takeEvents();
        command(service.getNextAction(), null);
        // With repeat off at the last track, next sends nothing and the item stays.
        assertTrue("no next at the end without repeat", takeEvents().isEmpty());
        assertSame(playlist.getItem(3), service.getCurrentItem());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffled with track 3 current; three nexts must reach the other three tracks, so the set
        // ends with four items.
        playlist.shuffle();
        HashSet<AudioItem> played = new HashSet<AudioItem>();
        played.add(service.getCurrentItem());
        command(service.getNextAction(), null);
        played.add(service.getCurrentItem());
        command(service.getNextAction(), null);
        played.add(service.getCurrentItem());
        command(service.getNextAction(), null);
        played.add(service.getCurrentItem());
        assertEquals("shuffle plays each track once", 4, played.size());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aCompletedTrackIsFollowedAsTheRepeatModeSays() {
        Playlist playlist = screen();
        // ONE_TRACK replays the same track when it ends.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        play(playlist, 2);
        takeEvents();
        // 61 seconds runs past the 60000 ms duration asserted earlier, so the track completes; the
        // events show it starting again with the same text.
        elapse(61);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Sound 5.3", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), takeEvents());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        elapse(61);
        // With repeat off, completing track 2 moves on to track 3.
        assertSame(playlist.getItem(3), service.getCurrentItem());
        elapse(61);
        assertTrue("the last track ends the playlist", service.isStopped());
        // The last event is the stop that ends the playlist.
        assertEquals("STATE_CHANGED Stopped", events.get(events.size() - 1));
    }

    private static Playlist playlist(String... files) {
        // Two titles and no descriptions or types; the files are looked up in Audio324131's
        // playlist folder.
        return new Playlist.PlaylistExpander("Audio324131/playlist_805066_495624_324131", "Test")
                .expand(files, new String[] {"One", "Two"}, new String[0], new String[0]).build();
    }

    @Test
    public void aTrackThatFailsToPrepareBroadcastsAnError() {
        // An asset that isn't there can't be opened; playback goes on with the next track.
        Playlist playlist = playlist("missing.mp3", "track_1.mp3");
        play(playlist, 0);
        // The failure is broadcast first, then playback moves to the next track, and the error
        // count is 1.
        assertEquals(Arrays.asList("ERROR Can't play One", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Two", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), takeEvents());
        assertEquals(1, service.errorCount);

        // When every track has failed, playback stops instead of going round.
        Playlist broken = playlist("missing.mp3", "gone.mp3");
        broken.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        play(broken, 0);
        // Under ALL_TRACKS both failures are reported and playback stops instead of wrapping
        // round.
        assertEquals(Arrays.asList("ERROR Can't play One", "ERROR Can't play Two", "STATE_CHANGED Stopped"), takeEvents());
    }

    @Test
    public void anInterruptionPausesAndItsEndResumes() {
        play(screen(), 0);
        // The focus listener is the one from the last audio focus request the shadowed
        // AudioManager recorded.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss pauses and a gain resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        // A screen that took over asked the service not to resume on its own.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Turning auto play off between the loss and the gain leaves the track paused.
        service.setAutoPlay(false);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void aDownloadToPlayIsPlayedFromItsCachedFile() throws Exception {
        Playlist playlist = screen();
        service.setPlaylist(playlist);
        File file = new File(Host.app().getCacheDir(), "track_3.mp3");
        // An empty file stands as the downloaded copy of the remote track.
        new FileOutputStream(file).close();
        // A DOWNLOADED broadcast for the remote track's URI with AUTOPLAY true, as the cache
        // service sends it.
        Host.app().sendBroadcast(new Intent(P + ".AudioCache.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + ".extra.FROM_URI", "http://media.trending.test/Audio324131/track_3.mp3").putExtra(P + ".extra.TO_PATH", file.getPath())
                .putExtra(P + ".extra.AUTOPLAY", true));
        Host.settle();
        assertTrue(service.isPlaying());
        // Item 2 is the track with that URI, and it plays from the file, not as a stream.
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertFalse(service.isStreaming());
    }

    @Test
    public void soundboardPlaysOnItsPlayIntentAndObeysItsCommands() {
        // Rebinding keeps the receiver registered, so the check at the end still sees any track
        // broadcasts.
        service = bind(SoundboardService.class);
        service.setPlaylist(screen());
        String sb = P + ".soundboard.action.";
        command(sb + "PLAY", 1);
        assertTrue(service.isPlaying());
        // The foreground notification's text is the title followed by "(playing)".
        assertEquals("Sound 5.2 (playing)", shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));
        elapse(5);
        command(sb + "PLAY", 1);
        // The soundboard's play on the same index restarts from the beginning instead of resuming.
        assertEquals("playing it again starts it from the beginning", 0, service.getPosition());

        command(sb + "PAUSE", null);
        assertTrue(service.isPaused());
        command(sb + "SKIP", null);
        // SKIP moves on to the next track, "Sound 5.3", and REWIND goes back to "Sound 5.2".
        assertTrue(service.isPlaying() && service.getCurrentItem().title.equals("Sound 5.3"));
        command(sb + "REWIND", null);
        assertEquals("Sound 5.2", service.getCurrentItem().title);
        command(sb + "STOP", null);
        assertTrue(service.isStopped());
        // No track change was broadcast during the whole soundboard run.
        assertFalse("the soundboard sends no track or position broadcasts", events.contains("TRACK_CHANGED"));
    }

    @Test
    public void blinkTicksEveryHalfSecondUntilStopped() {
        final int[] ticks = new int[1];
        // The runnable is called on each half-second tick.
        BlinkController blink = new BlinkController(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        blink.start();
        // A second start does not add a second timer: one second gives 2 ticks, not 4.
        blink.start();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, ticks[0]);
        blink.stop();
        // After stop no more ticks run, so the count stays at 2.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, ticks[0]);
    }
}
