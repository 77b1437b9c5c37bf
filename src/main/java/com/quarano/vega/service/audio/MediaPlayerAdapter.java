package com.quarano.vega.service.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.quarano.vega.utils.logging.Log;

/**
 * Plays one audio message file at a time with MediaPlayer. The file path is the media URI of the
 * metadata. The player is prepared synchronously, so the duration is known as soon as
 * playFromMedia returns.
 */
public class MediaPlayerAdapter extends PlayerAdapter {
    private static final String TAG = "MediaPlayerAdapter";

    private final PlaybackInfoListener mPlaybackInfoListener;
    private MediaPlayer mMediaPlayer;
    private String mFilePath;

    public MediaPlayerAdapter(Context context, PlaybackInfoListener listener) {
        super(context);
        mPlaybackInfoListener = listener;
    }

    /**
     * Resumes when the same file is loaded; otherwise loads the new file and plays it from the
     * start.
     */
    public void playFromMedia(MediaMetadataCompat metadata) {
        String filePath = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
        if (mMediaPlayer == null || filePath == null || !filePath.equals(mFilePath)) {
            release();
            mFilePath = filePath;
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    setNewState(PlaybackStateCompat.STATE_STOPPED);
                    mPlaybackInfoListener.onPlaybackCompleted();
                }
            });
            try {
                mMediaPlayer.setAudioStreamType(getStreamType());
                mMediaPlayer.setDataSource(filePath);
                mMediaPlayer.prepare();
            } catch (Exception e) {
                Log.e(TAG, "Failed to load " + filePath, e);
                release();
                return;
            }
        }
        play();
    }

    @Override
    public void onPlay() {
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            setNewState(PlaybackStateCompat.STATE_PLAYING);
        }
    }

    @Override
    public void onPause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            setNewState(PlaybackStateCompat.STATE_PAUSED);
            mPlaybackInfoListener.onPlaybackPaused();
        }
    }

    /**
     * Called on a permanent focus loss. The player is released; a later playFromMedia loads the
     * file again.
     */
    @Override
    public void onStop() {
        boolean wasPlaying = isPlaying();
        release();
        setNewState(PlaybackStateCompat.STATE_STOPPED);
        if (wasPlaying) {
            mPlaybackInfoListener.onPlaybackPaused();
        }
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    @Override
    public void setVolume(float volume) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * The voice call stream lets AudioFocusHelper switch between earpiece and speaker.
     */
    @Override
    public int getStreamType() {
        return AudioManager.STREAM_VOICE_CALL;
    }

    public void seekTo(int position) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(position);
        }
    }

    /**
     * In milliseconds; 0 when nothing is loaded.
     */
    public int getCurrentPosition() {
        return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * In milliseconds; null when nothing is loaded.
     */
    public Long getDuration() {
        return mMediaPlayer != null ? Long.valueOf(mMediaPlayer.getDuration()) : null;
    }

    /**
     * Releases the player without reporting a pause, since the service is going away.
     */
    @Override
    public void destroy() {
        super.destroy();
        release();
    }

    private void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mFilePath = null;
    }

    private void setNewState(int state) {
        mPlaybackInfoListener.onPlaybackStateChange(new PlaybackStateCompat.Builder()
                .setState(state, getCurrentPosition(), 1.0f)
                .build());
    }
}
