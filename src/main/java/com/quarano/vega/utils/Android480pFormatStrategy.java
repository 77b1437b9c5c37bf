/*
 * Output-format strategy for the android-transcoder library that shrinks video to a 640 px long
 * side in AVC, keeping aspect ratio, and signals pass-through by throwing when the input's short
 * side is already 480 px or less. Audio is re-encoded as AAC only when both an audio bitrate and a
 * channel count were supplied; otherwise the audio format is null.
 */
package com.quarano.vega.utils;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.quarano.vega.utils.logging.Log;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

public class Android480pFormatStrategy implements MediaFormatStrategy {

    public static final int AUDIO_BITRATE_AS_IS = -1;
    public static final int AUDIO_CHANNELS_AS_IS = -1;

    private final int mVideoBitrate;
    private final int mAudioBitrate;
    private final int mAudioChannels;

    /**
     * Default bit rate for videos transcoded by this strategy.
     */
    public Android480pFormatStrategy() {
        // 2,000,000 bits per second, with audio left as is.
        this(2000000);
    }

    /**
     * Custom bit rate for videos transcoded by this strategy.
     */
    public Android480pFormatStrategy(int videoBitrate) {
        this(videoBitrate, AUDIO_BITRATE_AS_IS, AUDIO_CHANNELS_AS_IS);
    }

    public Android480pFormatStrategy(int videoBitrate, int audioBitrate, int audioChannels) {
        mVideoBitrate = videoBitrate;
        mAudioBitrate = audioBitrate;
        mAudioChannels = audioChannels;
    }

    @Override
    public MediaFormat createVideoOutputFormat(MediaFormat inputFormat) {
        // getInteger throws when a key is missing, so the input format must carry width and
        // height.
        int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        // Example: 1920x1080 gives 640x360 and portrait 1080x1920 gives 360x640; integer division
        // truncates, so 1280x721 gives 640x360.
        int longSide = 640;
        int shortSide;
        int outWidth;
        int outHeight;
        if (width >= height) {
            outWidth = longSide;
            outHeight = height * longSide / width;
            shortSide = height;
        } else {
            outWidth = width * longSide / height;
            outHeight = longSide;
            shortSide = width;
        }
        // Tests the input's short side, not the scaled one: 854x480 has 480 and throws, while
        // 1280x720 has 720 and is scaled to 640x360.
        if (shortSide <= 480) {
            // Short side is already at most 480 pixels, no transcoding necessary.
            Log.d("480pFormatStrategy", "This video is less or equal to 720p, pass-through. (" + width + "x" + height + ")");
            // Thrown instead of returning a format, so no video output format is produced for such
            // input.
            throw new Android480pFormatStrategy.NoTranscodingNeededException();
        }
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, outWidth, outHeight);

        format.setInteger(MediaFormat.KEY_BIT_RATE, mVideoBitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        // Key frame every 3 seconds; the surface colour format means the encoder takes frames from
        // an input Surface.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        return format;
    }

    @Override
    public MediaFormat createAudioOutputFormat(MediaFormat inputFormat) {
        // Null when either value is left at -1, so no audio output format is given.
        if (mAudioBitrate == AUDIO_BITRATE_AS_IS || mAudioChannels == AUDIO_CHANNELS_AS_IS) return null;

        // Keeps the input's sample rate, which must be present in inputFormat.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE), mAudioChannels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mAudioBitrate);

        return format;
    }

    /**
     * Thrown to indicate that no transcoding is necessary.
     */
    public static class NoTranscodingNeededException extends RuntimeException {
        public NoTranscodingNeededException() {
        }

        public NoTranscodingNeededException(String message) {
            super(message);
        }

        public NoTranscodingNeededException(String message, Throwable cause) {
            super(message, cause);
        }

        public NoTranscodingNeededException(Throwable cause) {
            super(cause);
        }
    }
}
