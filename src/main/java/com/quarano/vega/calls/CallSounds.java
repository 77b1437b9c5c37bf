/*
 * Plays call progress tones from app assets through MediaPlayer. setAudioFocus(true) creates a
 * single shared player and setAudioFocus(false) releases it. Each tone method calls
 * setAudioFocus(true) and then playSound, which stops and resets that player and loads the new
 * asset into it. One-shot tones release the player when they finish, and looping tones play until
 * stopPlaying. playSoundOnce uses a separate throwaway player, so it can overlap the shared one.
 */
package com.quarano.vega.calls;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.quarano.vega.utils.IOUtils;
import com.quarano.vega.utils.logging.Log;

@Deprecated
public class CallSounds {

    private Context context;
    private MediaPlayer mp;

    public CallSounds(Context context) {
        this.context = context;
    }

    /**
     * Relies on the shared player already existing, which the public tone methods ensure through
     * setAudioFocus(true). A null player throws, and the exception is only logged. The asset
     * descriptor is closed in finally, on success and failure alike.
     */
    public void playSound(String audioFile, boolean isLoop, boolean autoReleaseFocus) {
        stopMediaPlayer();
        MediaPlayer mp;
        AssetFileDescriptor afd = null;
        try {
            afd = context.getAssets().openFd(audioFile);
            mp = this.mp;
            // The stream type is set before prepare, since MediaPlayer applies it only before
            // preparing.
            mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            mp.setLooping(isLoop);
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mp.prepare();
            mp.start();
            // When the one-shot tone ends, the shared player is released and nulled, so the next
            // tone creates a fresh one.
            if (autoReleaseFocus) {
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        setAudioFocus(false);
                    }
                });
            }
        } catch (Exception e) {
            Log.w("CallSounds", e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(afd);
        }
    }

    public void playDisconnect() {
        setAudioFocus(true);
        playSound("sound-disconnect.aac", false, true);
    }

    public void playSoundOnce(final String audioFile) {
        AssetFileDescriptor afd = null;
        // This player is separate from the shared field, so it neither interrupts the looping
        // tones nor is stopped by stopPlaying.
        final MediaPlayer mp = new MediaPlayer();

        try {
            afd = context.getAssets().openFd(audioFile);
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mp.setAudioStreamType(AudioManager.STREAM_SYSTEM);
            mp.prepare();
            mp.start();
            final AssetFileDescriptor finalAfd = afd;
            // The descriptor stays open until playback completes. The listener then resets and
            // releases the player and closes the descriptor.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mpStub) {
                    mp.reset();
                    mp.release();
                    IOUtils.closeQuietly(finalAfd);
                }
            });
        } catch (Exception e) {
            // No completion callback will come after a failure, so the descriptor and player are
            // released here.
            Log.e("CallSounds", e.getMessage(), e);
            IOUtils.closeQuietly(afd);
            mp.reset();
            mp.release();
        }
    }

    public void playReconnecting() {
        setAudioFocus(true);
        playSound("beep_reconnecting.mp3", true, false);
    }

    public void playDialing() {
        setAudioFocus(true);
        playSound("sound-dialing.aac", true, false);
    }

    public void playRinging() {
        setAudioFocus(true);
        playSound("sound-ringing.aac", true, false);
    }

    public void playBusy() {
        setAudioFocus(true);
        playSound("sound-busy.mp3", false, true);
    }

    public void stopPlaying() {
        stopMediaPlayer();
        setAudioFocus(false);
    }

    /**
     * stop followed by reset returns the player to the idle state, where setDataSource may be
     * called again.
     */
    private void stopMediaPlayer() {
        try {
            if (mp != null) {
                mp.stop();
                mp.reset();
            }
        } catch (Exception e) {
            Log.w("CallSounds", e.getMessage(), e);
        }
    }

    /**
     * true creates the shared player only if none exists, and false releases and nulls it. Other
     * combinations do nothing, so repeated calls change nothing.
     */
    public void setAudioFocus(boolean b) {
        if (b && this.mp == null) {
            this.mp = new MediaPlayer();
        } else if (!b && this.mp != null) {
            this.mp.release();
            this.mp = null;
        }
    }
}
