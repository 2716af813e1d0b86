/*
 * playbackState holds the state; setPlaybackState copies it into playlist.playerState and
 * broadcasts it on each change. play creates or resets the single MediaPlayer, picks the source
 * and calls prepareAsync; onPrepared starts it, onCompletion and onError move through the
 * Playlist, and stop releases the player and leaves the foreground. Audio focus is asked on each
 * play or resume and given up on stop, and AudioFocusHelper writes audioFocusState, which
 * startPlayer reads for the volume. cacheReceiver learns of downloaded files, and play then
 * prefers them to the network.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays a Playlist with MediaPlayer: the audio screens bind to it, hand it their playlist and
 * command it with start intents (the get...Action() actions, the track in TRACK_INDEX). It plays a
 * track from the assets (under the playlist's folder), from the audio cache's file or streamed
 * from its address, moves on under the playlist's shuffle and repeat modes, and broadcasts its
 * state, position, now-playing text, track changes and errors. The playlist stays after a stop.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared or an error; hasTrack counts only Playing
     * and Paused.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Focused is set only when a request is granted; the two NoFocus states are set by
     * AudioFocusHelper, and startPlayer lowers the volume only for NoFocusCanDuck.
     */
    enum AudioFocusState { NoFocusNoDuck, NoFocusCanDuck, Focused }

    /** The prepared player of the current track and what it can do: a live stream can't seek. */
    static class PlayerControl {
        enum Action { SEEK_TO }

        private final MediaPlayer player;
        /**
         * Fixed when the control is made, from the track's type.
         */
        private final boolean seekable;

        PlayerControl(MediaPlayer player, boolean seekable) {
            this.player = player;
            this.seekable = seekable;
        }

        boolean supports(Action action) {
            // Every action but SEEK_TO is supported; SEEK_TO needs a seekable player.
            return action != Action.SEEK_TO || seekable;
        }

        void seekTo(int position) {
            player.seekTo(position);
        }
    }

    /**
     * Prefix of every action, extra and broadcast name used here; senders and receivers elsewhere
     * must use the same names.
     */
    private static final String P = "com.bratania.inc.mp3.video.tiktok.trending";
    /**
     * Index into the playlist, read by restartPlayback for the PLAY action.
     */
    static final String EXTRA_TRACK_INDEX = P + ".extra.TRACK_INDEX";
    /**
     * Sent back in STATE_CHANGED; it is taken from each start intent that carries it.
     */
    static final String EXTRA_PLAYER_TYPE = P + ".extra.PLAYER_TYPE";
    private static final String CHANNEL_ID = "playback";
    /**
     * Player volume, on a 0 to 1 scale, while another app may duck this one.
     */
    private static final float DUCK_VOLUME = 0.2f;

    /** Errors in a row; playback stops when every track of the playlist has failed. */
    public int errorCount = 0;
    AudioFocusHelper audioFocusHelper;
    /**
     * Starts without focus, so the first play asks for it.
     */
    AudioFocusState audioFocusState = AudioFocusState.NoFocusNoDuck;
    PlaybackState playbackState = PlaybackState.Stopped;
    PlayerControl playerControl;
    /** Resume on its own when an interruption (a loss of audio focus) ends. */
    boolean autoPlay = false;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean streaming;
    /**
     * The STREAM ordinal until a start intent carries EXTRA_PLAYER_TYPE; later intents without it
     * keep the last value.
     */
    private int playerType = PlayerType.STREAM.ordinal();
    private AudioAttributes audioAttributes;
    /**
     * Built once and reused, so the request that is abandoned is the same object that was
     * requested.
     */
    private AudioFocusRequest audioFocusRequest;
    /** Files the audio cache has downloaded, by track uri. */
    private final Map<String, String> cachedFiles = new HashMap<String, String>();
    /**
     * Listens for the cache's DOWNLOADED and ALREADY_IN_CACHE broadcasts, which give a uri's file
     * path.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fromPath = intent.getStringExtra(P + ".extra.FROM_URI");
            String toPath = intent.getStringExtra(P + ".extra.TO_PATH");
            // A broadcast without both extras is ignored.
            if (fromPath == null || toPath == null) {
                return;
            }
            // A later broadcast for the same uri replaces the stored path.
            cachedFiles.put(fromPath, toPath);
            // "Download and play": the downloaded track is played from its file.
            int index = playlist == null ? -1 : playlist.indexOfUri(fromPath);
            // Plays only when the uri is in the current playlist; the path of any other uri is
            // stored but nothing is played.
            if (intent.getBooleanExtra(P + ".extra.AUTOPLAY", false) && index >= 0) {
                playlist.setCurrentIndex(index);
                play(playlist.getCurrentItem());
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(this);
        // DEFAULT is listed because an intent with a category the filter lacks doesn't match.
        IntentFilter filter = new IntentFilter(P + ".AudioCache.broadcast.DOWNLOADED");
        filter.addAction(P + ".AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // From API 33 the export flag can be given; RECEIVER_NOT_EXPORTED keeps other apps'
        // broadcasts from reaching this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cacheReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Paired with the one registration in onCreate.
        unregisterReceiver(cacheReceiver);
        if (player != null) {
            player.release();
            player = null;
        }
        // Abandons focus only when it is held.
        giveUpAudioFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new ServiceBinder holding this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored.
        if (intent != null) {
            String action = intent.getAction();
            // Read before the action, so the STATE_CHANGED broadcasts that the command causes
            // carry the new type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Actions are compared through the getters, so a subclass that overrides them uses its
            // own; an unknown action does nothing.
            if (getPlayAction().equals(action)) {
                restartPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // If the process is killed, the service is not recreated without a new start intent.
        return START_NOT_STICKY;
    }

    // The actions of the start intents. Next and previous are skip and rewind, so a subclass's
    // actions carry over.

    public String getPlayAction() {
        return P + ".audio.action.PLAY";
    }

    public String getPauseAction() {
        return P + ".audio.action.PAUSE";
    }

    public String getStopAction() {
        return P + ".audio.action.STOP";
    }

    public String getSkipAction() {
        return P + ".audio.action.SKIP";
    }

    public String getRewindAction() {
        return P + ".audio.action.REWIND";
    }

    public String getNextAction() {
        return getSkipAction();
    }

    public String getPreviousAction() {
        return getRewindAction();
    }

    /** The id of the playback notification; a subclass gives its own, so both can show. */
    int getNotificationId() {
        return 3;
    }

    /** The request code of the notification's content intent. */
    int getContentIntentRequestCode() {
        return 4;
    }

    // Hooks: a subclass without a seek bar or a list silences or replaces them.

    protected void onSourceChanged(String uri) {
        // The uri argument is not sent; the broadcast has no extras.
        sendPlayerBroadcast(new Intent(P + ".broadcast.TRACK_CHANGED"));
    }

    protected void onPositionChanged(String uri, long position) {
        // The position in ms is narrowed to int for the extra.
        sendPlayerBroadcast(new Intent(P + ".broadcast.POSITION_CHANGED").putExtra(P + ".extra.SEEK_POSITION", (int) position));
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    /** A completed track is followed by the next one that the playlist's modes give, if any. */
    protected void onPlaybackCompleted() {
        // advance returning false (no next track under the playlist's modes) leaves the state
        // Playing, and onCompletion then stops the service.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            play(playlist.getCurrentItem());
        }
    }

    protected void onPlaybackReset() {
    }

    // The playlist and the player's state, for the screens.

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps the very object, which the screens then share. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The track the player holds, or last held. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /** A track is prepared: playing or paused. */
    public boolean hasTrack() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    /** The title of the track, or its address when it has none. */
    String getTitle() {
        // Null before the first play.
        if (currentItem == null) {
            return "";
        }
        // An item made by playFromUrl has an empty title, so its uri is shown instead.
        return currentItem.title == null || currentItem.title.length() == 0 ? currentItem.uri : currentItem.title;
    }

    public String getNowPlayingText() {
        return getTitle();
    }

    /** In ms; -1 without a prepared track. */
    public int getDuration() {
        // hasTrack keeps these calls off a player that is null after stop or still preparing.
        return hasTrack() ? player.getDuration() : -1;
    }

    /** In ms; -1 without a prepared track. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // Ignored without a prepared track or for a live stream; playerControl is null until
        // startPlayer makes it.
        if (hasTrack() && playerControl != null && playerControl.supports(PlayerControl.Action.SEEK_TO)) {
            playerControl.seekTo(position);
            // Reports the asked position at once, not the position the player ends up at.
            onPositionChanged(currentItem.uri, position);
        }
    }

    /**
     * Writes the shared Playlist, so screens holding it see the new mode; without a playlist the
     * call is dropped.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF and SEQUENTIAL are reported.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // Commands.

    /**
     * Plays the playlist's track at TRACK_INDEX (its current track without one). The track that
     * is paused resumes; the one that is playing or preparing goes on.
     */
    void restartPlayback(Intent intent) {
        if (playlist == null) {
            return;
        }
        // Without TRACK_INDEX the current index is kept. For example, PLAY with index 2 while
        // track 2 is paused just resumes it; while track 1 plays, track 2 starts from its
        // beginning.
        int index = playlist.getCurrentIndex();
        if (intent != null) {
            index = intent.getIntExtra(EXTRA_TRACK_INDEX, index);
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        // No track at that index: nothing happens.
        if (item == null) {
            return;
        }
        // "Same" means the same uri, title and type (AudioItem.isSameAs).
        if (playbackState != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
            if (playbackState == PlaybackState.Paused) {
                // Asked before resuming; requestAudioFocus asks only when focus is not already
                // held.
                requestAudioFocus();
                setPlaybackState(PlaybackState.Playing);
                updateNotification(getNowPlayingText());
                startPlayer();
            }
            return;
        }
        play(item);
    }

    /** Plays the address in the intent's data, outside the playlist. */
    void playFromUrl(Intent intent) {
        // Only the intent's data string is used, and null does nothing. The item is not put into
        // the playlist, so skip, rewind and completion still move through the playlist's own
        // tracks.
        String url = intent.getDataString();
        if (url != null) {
            play(new AudioItem(url, "", "", AudioItem.Type.REMOTE_FILE));
        }
    }

    private void play(AudioItem item) {
        // The hook runs first, so a subclass can clear its view before the new source is set.
        onPlaybackReset();
        // Dropped with the old track; startPlayer makes a new one once this track is prepared.
        playerControl = null;
        // One MediaPlayer is kept across tracks; reset returns it to its idle state, so a new data
        // source can be set.
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioAttributes(getAudioAttributes());
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        // Set before the source, so an error report below names this track through getTitle.
        currentItem = item;
        try {
            String cachedFile = cachedFiles.get(item.uri);
            if (item.isAsset()) {
                String folder = playlist == null ? null : playlist.folder;
                // The asset path is folder/uri, or the uri alone when the playlist has no folder:
                // folder "music" and uri "a.mp3" open music/a.mp3.
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
                // The offset and length select this asset inside the file the descriptor points
                // into; the descriptor is closed once setDataSource has returned.
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                streaming = false;
            } else if (cachedFile != null && new File(cachedFile).exists()) {
                player.setDataSource(cachedFile);
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                // streaming marks a track read from its address, whatever its type.
                streaming = true;
            }
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            // A source that can't be set is handled like a playback error: counted, broadcast, and
            // the next track tried.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        // TRACK_CHANGED and the new text go out before the state turns Preparing.
        onSourceChanged(item.uri);
        sendPlayerBroadcast(new Intent(P + ".broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + ".extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        setPlaybackState(PlaybackState.Preparing);
        updateNotification(getNowPlayingText());
        // Focus is asked before preparing, but a refused request doesn't stop prepareAsync.
        requestAudioFocus();
        // Returns at once; onPrepared or onError follows.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getNowPlayingText());
        startPlayer();
    }

    /** Starts the prepared player, at a low volume while another app may duck this one. */
    void startPlayer() {
        if (player == null) {
            return;
        }
        if (playerControl == null) {
            // Made once per prepared track; a live stream gets a control that can't seek.
            playerControl = new PlayerControl(player, !currentItem.type.isLiveStream());
        }
        // AudioFocusHelper also calls this on a playing track to change its volume; start on a
        // playing player keeps it playing.
        float volume = audioFocusState == AudioFocusState.NoFocusCanDuck ? DUCK_VOLUME : 1f;
        player.setVolume(volume, volume);
        player.start();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // By default onPlaybackCompleted either starts the next track, which moves the state to
        // Preparing, or leaves it Playing; only the second case stops the service.
        onPlaybackCompleted();
        if (playbackState == PlaybackState.Playing) {
            stop();
        }
    }

    /** Tells of the failed track and goes on with the next, until every track has failed. */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // For example, with a three-track playlist the first two errors each try another track,
        // and the third stops playback.
        errorCount++;
        sendPlayerBroadcast(new Intent(P + ".broadcast.ERROR").putExtra(P + ".extra.ERROR_MESSAGE", getString(R.string.audio_error_playing, getTitle())));
        if (playlist != null && errorCount < playlist.size() && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            play(playlist.getCurrentItem());
        } else {
            stop();
        }
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called for
        // it.
        return true;
    }

    /** Pauses the playing track; one paused for an interruption (not by the user) may resume. */
    void pause(boolean userRequest) {
        // Only a playing track pauses; in Preparing, Paused or Stopped the call does nothing.
        if (playbackState != PlaybackState.Playing) {
            return;
        }
        // pause(false), from a transient focus loss, sets autoPlay, which AudioFocusHelper checks
        // when focus returns.
        autoPlay = !userRequest;
        player.pause();
        setPlaybackState(PlaybackState.Paused);
        onPlaybackPaused();
        // Reports where the track stopped, so the screens can show the paused position.
        onPositionChanged(currentItem.uri, player.getCurrentPosition());
        updateNotification(getNowPlayingText());
    }

    void pauseIfPlaying() {
        pause(false);
    }

    void playIfPaused(Intent intent) {
        // Acts only when paused; with a null intent restartPlayback uses the playlist's current
        // index, so if that now points at another track, that track starts instead.
        if (playbackState == PlaybackState.Paused) {
            restartPlayback(intent);
        }
    }

    void skip() {
        // A manual advance; false means there is no next track under the playlist's modes, and
        // nothing changes.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            play(playlist.getCurrentItem());
        }
    }

    void rewind() {
        if (playlist != null && playlist.previous()) {
            play(playlist.getCurrentItem());
        }
    }

    void stop() {
        // Released, not reset: the next play builds a new player and sets its listeners again.
        if (player != null) {
            player.release();
            player = null;
        }
        playerControl = null;
        // The playlist and currentItem stay, so PLAY can start again.
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStopped();
        giveUpAudioFocus();
        // Leaves the foreground and removes the notification; stopSelf ends the started state,
        // while a screen that is still bound keeps the service alive.
        stopForeground(true);
        stopSelf();
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // Copied into the shared Playlist, so a screen holding it can read the state without a
            // broadcast.
            playlist.playerState = state;
        }
        sendPlayerBroadcast(new Intent(P + ".broadcast.STATE_CHANGED").putExtra(P + ".extra.STATE", state.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void sendPlayerBroadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits the broadcast to this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /** Shows the ongoing notification, which opens the playlist's screen. */
    void updateNotification(String text) {
        // Creating a channel that already exists only updates its name, so doing it on each update
        // keeps one channel.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Opens the playlist's screen by class name, or the app's launch screen when the playlist
        // has none.
        Intent open = playlist != null && playlist.className != null
                ? new Intent().setClassName(this, playlist.className)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        // FLAG_IMMUTABLE exists from API 23; from API 31 a mutability flag is required.
        PendingIntent content = PendingIntent.getActivity(this, getContentIntentRequestCode(), open, Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(content)
                .setOngoing(true)
                .build();
        // Calling startForeground on each update replaces the notification under the same id and
        // keeps the service in the foreground.
        startForeground(getNotificationId(), notification);
    }

    // Audio focus.

    AudioAttributes getAudioAttributes() {
        // Built once, on first use, and shared by the player and the focus request.
        if (audioAttributes == null) {
            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
        }
        return audioAttributes;
    }

    AudioFocusRequest getAudioFocusRequest() {
        if (audioFocusRequest == null) {
            // Asks for full gain with AudioFocusHelper as listener; willPauseWhenDucked keeps the
            // builder's default, which AudioFocusHelper reads.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    /** Focused only once granted, so a refused request is asked again next time. */
    void requestAudioFocus() {
        // API 26+ uses the AudioFocusRequest and earlier versions the listener form; before
        // onCreate there is no helper and nothing is asked.
        if (audioFocusState != AudioFocusState.Focused && audioFocusHelper != null
                && (Build.VERSION.SDK_INT >= 26 ? audioFocusHelper.requestFocus(getAudioFocusRequest()) : audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN))) {
            audioFocusState = AudioFocusState.Focused;
        }
    }

    void giveUpAudioFocus() {
        // Acts only while focused; if abandoning fails, the state stays Focused.
        if (audioFocusState == AudioFocusState.Focused && audioFocusHelper != null
                && (Build.VERSION.SDK_INT >= 26 ? audioFocusHelper.abandonFocus(getAudioFocusRequest()) : audioFocusHelper.abandonFocus())) {
            // Back to NoFocusNoDuck, so the next requestAudioFocus asks again.
            audioFocusState = AudioFocusState.NoFocusNoDuck;
        }
    }
}
