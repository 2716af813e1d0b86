/*
 * An AudioService variant for sound clips that supplies its own notification id, request code and
 * action strings, and leaves most playback hooks empty. onStartCommand reads each start intent's
 * action and hands it to an inherited operation: restart, pause, skip, stop, rewind, play from
 * URL, or the conditional pause and play. Audio focus is transient with ducking allowed. On API 26
 * and later it goes through a cached AudioFocusRequest, and on older devices through the int-hint
 * form. The focus state field changes only when the helper reports success.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService
        extends AudioService {

    /**
     * Built lazily by getAudioFocusRequest and reused, so requesting and abandoning focus pass the
     * same request object.
     */
    protected AudioFocusRequest focusRequest = null;

    @Override
    final int getNotificationId() {
        return 1;
    }

    @Override
    final int getContentIntentRequestCode() {
        return 2;
    }

    @Override
    protected final void onSourceChanged(String value) {
    }

    @Override
    protected final void onPositionChanged(String value, long position) {
    }

    @Override
    public final String getPlayAction() {
        return "com.bratania.inc.mp3.video.tiktok.trending.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.bratania.inc.mp3.video.tiktok.trending.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.bratania.inc.mp3.video.tiktok.trending.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.bratania.inc.mp3.video.tiktok.trending.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.bratania.inc.mp3.video.tiktok.trending.soundboard.action.REWIND";
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    protected final void onPlaybackReset() {
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        if (this.focusRequest == null) {
            // The builder asks for short-lived focus during which other apps may keep playing
            // quieter. setWillPauseWhenDucked(true) has the listener handle ducking instead of the
            // system lowering this app's volume. Accepting delayed gain requires a focus-change
            // listener, which audioFocusHelper provides.
            this.focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(this.getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(this.audioFocusHelper)
                    .build();
        }

        return this.focusRequest;
    }

    @Override
    final void requestAudioFocus() {
        // AudioFocusRequest exists only from API 26; older devices request the same kind of focus
        // with the int hint.
        if (Build.VERSION.SDK_INT >= 26) {
            // Skipped when focus is already held or no helper exists; the state becomes Focused
            // only if the helper reports the request granted, so a refused request leaves it
            // unchanged.
            if (audioFocusState != AudioFocusState.Focused && audioFocusHelper != null) {
                if (audioFocusHelper.requestFocus(getAudioFocusRequest())) {
                    this.audioFocusState = AudioFocusState.Focused;
                }
            }
        } else {
            if (audioFocusState != AudioFocusState.Focused && audioFocusHelper != null) {
                if (audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                    this.audioFocusState = AudioFocusState.Focused;
                }
            }
        }
    }

    @Override
    final void giveUpAudioFocus() {
        if (Build.VERSION.SDK_INT >= 26) {
            if (audioFocusState == AudioFocusState.Focused && audioFocusHelper != null) {
                // Passes the cached request; the state moves to NoFocusNoDuck only when the helper
                // reports that the release succeeded.
                if (audioFocusHelper.abandonFocus(getAudioFocusRequest())) {
                    this.audioFocusState = AudioFocusState.NoFocusNoDuck;
                }
            }
        } else {
            if (audioFocusState == AudioFocusState.Focused && audioFocusHelper != null) {
                if (audioFocusHelper.abandonFocus()) {
                    this.audioFocusState = AudioFocusState.NoFocusNoDuck;
                }
            }
        }
    }

    // Playing a sound that is already playing starts it again from the beginning.
    @Override
    final void restartPlayback(Intent intent) {
        if (playbackState == PlaybackState.Playing && playerControl != null) {
            // The seek to zero happens only while playing and when the control supports SEEK_TO;
            // in every case the base restart still runs afterwards.
            if (playerControl.supports(PlayerControl.Action.SEEK_TO)) {
                playerControl.seekTo(0);
            }
        }
        super.restartPlayback(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new SoundboardServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Runs once the MediaPlayer has finished preparing. The state is set to Playing and the
        // notification shows the title followed by the localized playing text in parentheses,
        // before the player is started.
        this.setPlaybackState(PlaybackState.Playing);

        String text = getTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
        this.updateNotification(text);

        startPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and an action matching none of these strings does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.bratania.inc.mp3.video.tiktok.trending.soundboard.action.PLAY".equals(action)) {
                restartPlayback(intent);
            } else if ("com.bratania.inc.mp3.video.tiktok.trending.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.bratania.inc.mp3.video.tiktok.trending.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.bratania.inc.mp3.video.tiktok.trending.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.bratania.inc.mp3.video.tiktok.trending.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.bratania.inc.mp3.video.tiktok.trending.soundboard.action.URL".equals(action)) {
                playFromUrl(intent);
            } else if ("com.bratania.inc.mp3.video.tiktok.trending.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.bratania.inc.mp3.video.tiktok.trending.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start intent arrives.
        return START_NOT_STICKY;
    }
}
