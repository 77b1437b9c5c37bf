// Stand-in for android-transcoder (net.ypresto.androidtranscoder:android-transcoder, not on Maven
// Central). Transcoding needs the device's media codecs, which this build has none of: the strategy
// is still asked about the input's video track where the platform can read one (so its own
// decisions, e.g. that no transcoding is needed, come through), then the input is written to the
// output path as it is and the job reports its progress and completion.
package net.ypresto.androidtranscoder;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MediaTranscoder {

    public interface Listener {
        void onTranscodeProgress(double progress);

        void onTranscodeCompleted();

        void onTranscodeCanceled();

        void onTranscodeFailed(Exception exception);
    }

    private static MediaTranscoder instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized MediaTranscoder getInstance() {
        if (instance == null) {
            instance = new MediaTranscoder();
        }
        return instance;
    }

    private MediaTranscoder() {
    }

    public Future<Void> transcodeVideo(final FileDescriptor inFileDescriptor, final String outPath,
                                       final MediaFormatStrategy outFormatStrategy, final Listener listener) {
        return executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    MediaFormat video = null;
                    MediaExtractor extractor = new MediaExtractor();
                    try {
                        extractor.setDataSource(inFileDescriptor);
                        for (int i = 0; i < extractor.getTrackCount(); i++) {
                            MediaFormat format = extractor.getTrackFormat(i);
                            if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                                video = format;
                            }
                        }
                    } catch (Exception e) {
                        // the platform cannot read the tracks: the video goes on as it is
                    } finally {
                        extractor.release();
                    }
                    if (video != null) {
                        outFormatStrategy.createVideoOutputFormat(video);
                    }
                    FileInputStream in = new FileInputStream(inFileDescriptor); // the caller's descriptor: left open
                    try (FileOutputStream out = new FileOutputStream(outPath)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                    listener.onTranscodeProgress(1.0);
                    listener.onTranscodeCompleted();
                    return null;
                } catch (Exception e) {
                    listener.onTranscodeFailed(e);
                    throw e;
                }
            }
        });
    }
}
