/*
 * One helper is both the listener in the AudioFocusRequest that AudioService builds (API 26+) and
 * the listener passed to the older requestAudioFocus, so focus changes from either path reach
 * onAudioFocusChange. Each change first writes service.audioFocusState, which startPlayer reads to
 * pick full or ducked volume; then it pauses or starts the player.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

/**
 * Asks the system for an AudioService's audio focus and gives it up, and tells the service when
 * focus is lost (it pauses, or ducks) and regained (it resumes what an interruption paused).
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean requestFocus(AudioFocusRequest request) {
        // Any answer other than GRANTED gives false.
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** Before API 26: the int is the focus gain asked for, on the music stream. */
    boolean requestFocus(int focusGain) {
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusGain) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        // Abandoning also answers GRANTED when it succeeds.
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A track that kept playing while ducked is started again at full volume; a paused one
        // resumes only if autoPlay was set by a pause for an interruption.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.audioFocusState = AudioService.AudioFocusState.Focused;
            if (service.isPlaying()) {
                service.startPlayer();
            } else if (service.autoPlay) {
                service.playIfPaused(null);
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
                && !(Build.VERSION.SDK_INT >= 26 && service.getAudioFocusRequest().willPauseWhenDucked())) {
            service.audioFocusState = AudioService.AudioFocusState.NoFocusCanDuck;
            if (service.isPlaying()) {
                // startPlayer on a playing track only lowers the volume to DUCK_VOLUME.
                service.startPlayer();
            }
        } else {
            service.audioFocusState = AudioService.AudioFocusState.NoFocusNoDuck;
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // A permanent loss counts as a user pause, so autoPlay is cleared and regained
                // focus won't restart playback.
                service.pause(true);
            } else {
                // A transient loss pauses with autoPlay set, so the next gain resumes the track.
                service.pauseIfPlaying();
            }
        }
    }
}
