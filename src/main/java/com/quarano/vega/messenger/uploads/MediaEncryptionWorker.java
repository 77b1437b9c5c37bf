/*
 * Turns the media file named by the MEDIA_PATH input into an encrypted copy in a new crypto file.
 * It then records that file's absolute path under the "mediaCryptoFilePath" meta key, so that a
 * rerun, or the S3 upload worker, can find the file. The base MediaUploadWorker loads messageEntry
 * and binds the service before doInternal runs, and this step relies on both. If the recorded
 * crypto file still exists, encryption is skipped and the step reports success. Progress is
 * written into the message's MediaDownloadStatus and posted through postStatusUpdate, and the base
 * class's cancellation flag aborts encryption from inside the progress callback.
 */
package com.quarano.vega.messenger.uploads;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.work.Worker;

import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.MediaDownloadStatus;
import com.quarano.vega.messenger.payloads.MessagePayload;
import com.quarano.vega.utils.FilterByStepProgressListener;
import com.quarano.vega.utils.IOUtils;
import com.quarano.vega.utils.IoProgressListener;
import com.quarano.vega.utils.PresetLengthProgressListener;
import com.quarano.vega.utils.logging.Log;
import com.quarano.vega.utils.rx.Supplier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MediaEncryptionWorker extends MediaUploadWorker {

    /**
     * Kept as a field so the stream suppliers below can reopen the source by path.
     */
    private String mediaPath;
    /**
     * Set either from the recorded path or to a freshly created crypto file; it is deleted when
     * the step fails.
     */
    private File encrypted;
    /**
     * Stays null when encryption is skipped; the finally block closes it in every case.
     */
    private FileOutputStream fileOutputStream;

    @Override
    protected Result doInternal() {
        try {
            MediaDownloadStatus uploadStatus = messageEntry.getDownloadStatus();

            // Encrypt and pack the file
            if (messageEntry.getMetaInfo().containsKey("mediaCryptoFilePath")) {
                // The file was written at the previous step
                encrypted = new File((String) messageEntry.getMetaInfo().get("mediaCryptoFilePath"));
                // A recorded path whose file is gone is treated as never written, so the file is
                // encrypted again.
                if (!encrypted.exists()) {
                    encrypted = null;
                }
            }

            if (encrypted == null) {
                // Need to encrypt the file
                encrypted = IOUtils.createCryptoFile(getApplicationContext());
                mediaPath = getInputData().getString(MEDIA_PATH);

                Supplier<InputStream> inputSupplier;
                long inputLength;

                // A value containing "://", such as a content URI, is read through the content
                // resolver; anything else is treated as a plain file path.
                if (mediaPath.contains("://")) {
                    // The descriptor is opened only to read the size and is closed right away; the
                    // data itself is read through the supplier.
                    ParcelFileDescriptor fd = getApplicationContext().getContentResolver().openFileDescriptor(Uri.parse(mediaPath), "r");
                    inputLength = fd.getStatSize();
                    fd.close();

                    // Each call to get() opens a new stream; a missing source surfaces as a
                    // RuntimeException, which the outer catch turns into a failed upload.
                    inputSupplier = new Supplier<InputStream>() {
                        @Override
                        public InputStream get() {
                            try {
                                return getApplicationContext().getContentResolver().openInputStream(Uri.parse(mediaPath));
                            } catch (FileNotFoundException e) {
                                Log.e(TAG, e.getMessage(), e);
                                throw new RuntimeException(e);
                            }
                        }
                    };
                } else {
                    File encFileInput = new File(mediaPath);
                    inputLength = encFileInput.length();
                    inputSupplier = new Supplier<InputStream>() {
                        @Override
                        public InputStream get() {
                            try {
                                return new FileInputStream(mediaPath);
                            } catch (FileNotFoundException e) {
                                Log.e(TAG, e.getMessage(), e);
                                throw new RuntimeException(e);
                            }
                        }
                    };

                }
                Log.d(TAG, "Encrypting file " + mediaPath);
                ChatEntry chatEntry = vegaService.get().getMessengerService().getChat(messageEntry.getChatId());
                fileOutputStream = new FileOutputStream(encrypted);
                vegaService.get().getMessengerService().getSignalProtocolStore();

                Log.d(TAG, "uploadMedia starting media encryption");
                IoProgressListener ioProgressListener = new IoProgressListener() {
                    @Override
                    public void progress(long processed, long total) {
                        // Throwing here unwinds encryptData and lands in the outer catch, which
                        // marks the message as failed and deletes the partial crypto file.
                        if (workCancelled) {
                            //Interrupt the operation
                            throw new RuntimeException("Work cancelled");
                        }

                        double processedWeight;
                        // For example, 250 of 1000 bytes gives a weight of 0.25 and an encryption
                        // progress of 25; an unknown total reports 0.
                        if (total > 0) {
                            processedWeight = processed * 1.0 / total;
                        } else { // Cannot evaluate stream size which means the encryption progress is unknown
                            processedWeight = 0.0;
                        }
                        uploadStatus.setEncryptionProcessed((long) (processedWeight * 100));
                        uploadStatus.setProgressProcessed(processed);
                        uploadStatus.setProgressTotal(total);
                        postStatusUpdate(messageEntry, uploadStatus);
                    }
                };
                double encryptionStageWeight = 0.1;
                // The listener chain gets twice the input length, e.g. 2000 for a 1000-byte file,
                // together with the 0.1 stage weight.
                long messageOffset = 2 * inputLength;
                PresetLengthProgressListener progressListener = new PresetLengthProgressListener(new FilterByStepProgressListener(ioProgressListener, encryptionStageWeight), messageOffset);
                vegaService.get().getMessengerService().encryptData(chatEntry.getJid(), inputSupplier, fileOutputStream, progressListener);
                Log.d(TAG, "uploadMedia finished media encryption");

                // The message is reloaded from storage after the long encryption, so the path and
                // status are written onto its current stored state rather than onto the copy
                // loaded at start.
                messageEntry = vegaService.get().getMessengerService().getMessageById(messageEntry.getId());
                MessagePayload messagePayload = messageEntry.getOrParseMessagePayload();
                messageEntry.updateMessagePayload(messagePayload);
                // Recording the path is what lets a rerun skip encryption and lets the upload step
                // find the file.
                messageEntry.getMetaInfo().put("mediaCryptoFilePath", encrypted.getAbsolutePath());

                // Switching the progress type marks encryption as done before the status is saved
                // and posted.
                uploadStatus.switchProgressType(MediaDownloadStatus.ProgressType.UPLOAD);

                uploadStatus.setMessageEntry(messageEntry);
                messageEntry.setDownloadStatus(uploadStatus);
                vegaService.get().getMessengerService().saveOrUpdateMessage(messageEntry);
                postStatusUpdate(messageEntry, uploadStatus);
            }

            return Result.SUCCESS;

        } catch (Exception e) {
            // Any failure, including cancellation, marks the stored message as errored and removes
            // the crypto file, so the next attempt starts from scratch.
            Log.w(TAG, e.getMessage(), e);
            onUploadError(messageEntry);
            IOUtils.deleteFile(encrypted);
            return Result.FAILURE;
        } finally {
            // Runs on success and failure alike, so the crypto file handle is not left open.
            IOUtils.closeQuietly(fileOutputStream);
        }
    }
}
