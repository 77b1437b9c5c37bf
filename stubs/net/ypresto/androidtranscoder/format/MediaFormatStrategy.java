// Stand-in for android-transcoder (net.ypresto.androidtranscoder:android-transcoder, not on Maven
// Central): decides the output format of each track.
package net.ypresto.androidtranscoder.format;

import android.media.MediaFormat;

public interface MediaFormatStrategy {

    /**
     * The format to encode the video track to, or null to keep it as it is.
     */
    MediaFormat createVideoOutputFormat(MediaFormat inputFormat);

    /**
     * The format to encode the audio track to, or null to keep it as it is.
     */
    MediaFormat createAudioOutputFormat(MediaFormat inputFormat);
}
