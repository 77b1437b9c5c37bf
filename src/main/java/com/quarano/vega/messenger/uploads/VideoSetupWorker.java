/*
 * Transcodes a message's video with Android480pFormatStrategy as the first step of the upload
 * chain. doInternal opens the original either through the content resolver or as a plain file,
 * runs MediaTranscoder while posting compression progress, then reloads the message, records the
 * new file path and size, switches progress to UPLOAD and passes the path on as mediaPath in the
 * output data. When the strategy reports that no transcoding is needed, the original path is
 * passed on instead. messageEntry, vegaService, outputDataBuilder, workCancelled and the status
 * and error helpers come from MediaUploadWorker.
 */
package com.quarano.vega.messenger.uploads;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.work.Worker;

import com.quarano.vega.db.model.MediaDownloadStatus;
import com.quarano.vega.messenger.payloads.VideoPayload;
import com.quarano.vega.utils.Android480pFormatStrategy;
import com.quarano.vega.utils.IOUtils;
import com.quarano.vega.utils.logging.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import net.ypresto.androidtranscoder.MediaTranscoder;

import org.json.JSONException;

public class VideoSetupWorker extends MediaUploadWorker {
    /**
     * These are fields so the finally block and onStopped can reach them.
     */
    private FileInputStream fileInputStream;
    private File file;
    private ParcelFileDescriptor pfd;
    private Future<Void> transcodeFuture;

    @Override
    protected Worker.Result doInternal() {
        try {
            final MediaDownloadStatus downloadStatus = messageEntry.getDownloadStatus();
            // Progress is reset to 0 and marked as compression before transcoding starts.
            downloadStatus.setProcessed(0L);
            downloadStatus.switchProgressType(MediaDownloadStatus.ProgressType.COMPRESSION);
            file = IOUtils.createVideoFile(getApplicationContext());

            String mediaOriginalFilePath = (String) messageEntry.getMetaInfo().get("mediaFilePath");
            FileDescriptor fileDescriptor;
            // A path containing "://" is treated as a content URI, anything else as a file path.
            if (mediaOriginalFilePath.contains("://")) {
                Uri uri = Uri.parse(mediaOriginalFilePath);
                pfd = getApplicationContext().getContentResolver()
                        .openFileDescriptor(uri, "r");
                fileDescriptor = pfd.getFileDescriptor();
                // The provider may hand out an invalid descriptor at first, so reopen it a few times
                int i = 20;
                // The counter runs from 20 down to 0, allowing up to 21 reopen attempts 100 ms
                // apart.
                while (!fileDescriptor.valid() && i >= 0) {
                    pfd.close();
                    pfd = getApplicationContext().getContentResolver().openFileDescriptor(uri, "r");
                    fileDescriptor = pfd.getFileDescriptor();
                    i--;
                    Thread.sleep(100);
                }

                if (!fileDescriptor.valid()) {
                    Log.e("MediaUploadWorker", "Failed to get video. Cancelling");
                    return null;
                }
            } else {
                fileInputStream = new FileInputStream(mediaOriginalFilePath);
                fileDescriptor = fileInputStream.getFD();
            }

            // transcodeVideo returns a Future; get() below blocks this worker thread until
            // transcoding ends.
            transcodeFuture = MediaTranscoder.getInstance()
                    .transcodeVideo(fileDescriptor, file.getAbsolutePath(),
                            new Android480pFormatStrategy(),
                            new MediaTranscoder.Listener() {
                                @Override
                                public void onTranscodeProgress(double progress) {
                                    // Throwing from the progress callback is how a cancelled work
                                    // aborts the transcoder.
                                    if (workCancelled) {
                                        throw new RuntimeException("Work cancelled");
                                    }
                                    // Throttles updates against getProcessed(), which starts at 0:
                                    // progress 0.04 gives 4 and 0 + 5 < 4 fails, while 0.06 gives
                                    // 6 and passes.
                                    if ((downloadStatus.getProcessed() + 5L) < (long) (100 * progress)) {
                                        downloadStatus.setVideoCompressedProcessed((long) (100 * progress));
                                        downloadStatus.setProgressProcessed((long) (100 * progress));
                                        downloadStatus.setProgressTotal(100L);
                                        postStatusUpdate(messageEntry, downloadStatus);
                                    }
                                }

                                @Override
                                public void onTranscodeCompleted() {

                                }

                                @Override
                                public void onTranscodeCanceled() {
                                    IOUtils.deleteFile(file);
                                    onUploadError(messageEntry);
                                }

                                @Override
                                public void onTranscodeFailed(Exception exception) {
                                    Log.w("MediaUploadWorker", exception.getMessage(), exception);
                                    // NoTranscodingNeededException is not an error here; the catch
                                    // below turns it into success with the original file.
                                    if (!(exception instanceof Android480pFormatStrategy.NoTranscodingNeededException) &&
                                            !(exception.getCause() instanceof Android480pFormatStrategy.NoTranscodingNeededException)) {
                                        onUploadError(messageEntry);
                                        IOUtils.deleteFile(file);
                                    }
                                }
                            });
            try {
                transcodeFuture.get();
            } catch (ExecutionException e) {
                // The original path goes on as mediaPath and the unused output file is removed.
                if(e.getCause() instanceof Android480pFormatStrategy.NoTranscodingNeededException) {
                    outputDataBuilder.putString("mediaPath", mediaOriginalFilePath);
                    IOUtils.deleteFile(file);
                    return Worker.Result.SUCCESS;
                }
                Log.e("MediaUploadWorker", e.getMessage(), e);
                return Worker.Result.FAILURE;
            }
            if (transcodeFuture.isDone()) {
                IOUtils.closeQuietly(fileInputStream);
                try {
                    // The message is reloaded by id so the update is applied to its stored state.
                    messageEntry = vegaService.get().getMessengerService().getMessageById(messageEntry.getId());
                    VideoPayload videoPayload = (VideoPayload) messageEntry.getOrParseMessagePayload();

                    // For a content URI the original stays and the result is stored as
                    // mediaPackedFilePath, which startUpload prefers; for a plain file
                    // mediaFilePath is replaced and the original deleted.
                    if (mediaOriginalFilePath.contains("://")) {
                        messageEntry.getMetaInfo().put("mediaPackedFilePath", file.getAbsolutePath());
                    } else {
                        messageEntry.getMetaInfo().put("mediaFilePath", file.getAbsolutePath());
                        new File(mediaOriginalFilePath).delete();
                    }
                    // The following encryption and upload steps read this path.
                    outputDataBuilder.putString("mediaPath", file.getAbsolutePath());
                    videoPayload.setFileSize(file.length());
                    messageEntry.updateMessagePayload(videoPayload);
                    downloadStatus.switchProgressType(MediaDownloadStatus.ProgressType.UPLOAD);

                    messageEntry.setDownloadStatus(downloadStatus);
                    vegaService.get().getMessengerService().saveOrUpdateMessage(messageEntry);
                    postStatusUpdate(messageEntry, downloadStatus);
                } catch (JSONException e) {
                    // Rethrown as unchecked so the outer catch deletes the output and returns
                    // FAILURE.
                    throw new RuntimeException(e);
                }

                return Worker.Result.SUCCESS;
            } else {
                onUploadError(messageEntry);
                IOUtils.deleteFile(file);
                return Worker.Result.FAILURE;
            }
        } catch (Exception e) {
            // Any other failure, including an exception from get(), removes the partial output.
            Log.e("MediaUploadWorker", e.getMessage(), e);
            IOUtils.deleteFile(file);
            return Worker.Result.FAILURE;
        } finally {
            // Closes the stream and descriptor on every exit, including the early returns.
            IOUtils.closeQuietly(fileInputStream);
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public void onStopped(boolean cancelled) {
        super.onStopped(cancelled);
        if (transcodeFuture != null) {
            // Cancelling with interrupt stops a transcode that is blocking doInternal in get().
            transcodeFuture.cancel(true);
        }
    }
}
