package com.quarano.vega.service.audio;

import android.content.Context;
import android.media.AudioManager;

/**
 * Base of the audio message players. It holds audio focus while playing through AudioFocusHelper,
 * which also routes the sound to Bluetooth, the earpiece or the speaker and pauses, ducks or stops
 * playback through the AudioFocusHelperCallback methods.
 */
public abstract class PlayerAdapter implements AudioFocusHelperCallback {

    public static final float MEDIA_VOLUME_DEFAULT = 1.0f;
    public static final float MEDIA_VOLUME_DUCK = 0.2f;

    private final AudioFocusHelper mAudioFocusHelper;

    public PlayerAdapter(Context context) {
        Context applicationContext = context.getApplicationContext();
        mAudioFocusHelper = new AudioFocusHelper(applicationContext,
                (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE), this);
    }

    /**
     * Starts playback only when focus is granted, then picks the output for the current headset
     * and proximity state.
     */
    protected final void play() {
        if (mAudioFocusHelper.requestAudioFocus()) {
            onPlay();
            mAudioFocusHelper.adjustStream();
        }
    }

    /**
     * A pause by the user gives focus back; a pause on a transient focus loss comes through
     * onPause directly and keeps the claim so playback resumes on regain.
     */
    public final void pause() {
        mAudioFocusHelper.abandonAudioFocus();
        onPause();
    }

    /**
     * Gives focus back and unregisters the helper's sensor and receiver. Subclasses release their
     * player after this.
     */
    public void destroy() {
        mAudioFocusHelper.abandonAudioFocus();
        mAudioFocusHelper.destroy();
    }
}
