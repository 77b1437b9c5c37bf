/*
 * Background work that decrypts one downloaded media file and attaches it to its message. It binds
 * to VegaService and polls until the binding delivers the service. It then loads the message named
 * by the "messageId" input and decrypts the file named in the message's metadata into the status
 * file, posting progress as it goes. For images and videos it also writes a preview. The metadata
 * and download status are saved and change notifications sent. Decryption errors are reported to
 * the download service rather than failing the work. finish releases the capture and unbinds, both
 * when doWork ends and when the work is stopped.
 */
package com.quarano.vega.messenger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.work.Worker;

import com.quarano.vega.VegaService;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.MediaDownloadStatus;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.encryption.libsignal.SignalProgressListenerAdapter;
import com.quarano.vega.encryption.libsignal.SignalProtocolStoreImpl;
import com.quarano.vega.messenger.payloads.HasMediaFile;
import com.quarano.vega.messenger.payloads.ImagePayload;
import com.quarano.vega.messenger.payloads.MessagePayload;
import com.quarano.vega.messenger.payloads.VideoPayload;
import com.quarano.vega.service.VegaServiceCapturer;
import com.quarano.vega.utils.FilterByStepProgressListener;
import com.quarano.vega.utils.IOUtils;
import com.quarano.vega.utils.ImageUtils;
import com.quarano.vega.utils.IoProgressListener;
import com.quarano.vega.utils.PresetLengthProgressListener;
import com.quarano.vega.utils.logging.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.whispersystems.libsignal.InvalidMacException;
import org.whispersystems.libsignal.SessionCipher;
import org.whispersystems.libsignal.SignalProtocolAddress;
import org.whispersystems.libsignal.hashing.Sha512Digest;
import org.whispersystems.libsignal.kdf.DerivedMessageSecrets;
import org.whispersystems.libsignal.ratchet.MessageKeys;

public class DownloadDecryptionWork extends Worker implements VegaServiceCapturer {
    public static final String TAG = "DownloadDecryptionWork";
    /**
     * null means no binding is held. It is volatile because doWork sets it, onServiceDisconnected
     * clears it from another thread, and the polling loop reads it.
     */
    private volatile ServiceConnection mConnection;
    private MessageEntry messageEntry;
    /**
     * Starts empty and is filled only by onServiceConnected. The polling loop waits for get() to
     * become non-null.
     */
    protected volatile WeakReference<VegaService> vegaService = new WeakReference<>(null);

    /**
     * Releases this worker from the service and unbinds only if a connection exists. Called when
     * the work is stopped or done.
     */
    protected synchronized void finish() {
        // The connection is swapped to null first, so a second call (onStopped after doWork's
        // finally, or the reverse) does not unbind again. synchronized keeps those two calls from
        // interleaving.
        ServiceConnection connection = mConnection;
        mConnection = null;
        VegaService service = vegaService.get();
        if (null != service) {
            // Balances the capture made in onServiceConnected.
            service.release(this);
        }
        if (null != connection) {
            getApplicationContext().unbindService(connection);
        }
    }

    @Override
    public void onStopped(boolean cancelled) {
        super.onStopped(cancelled);
        finish();
    }

    @Override
    public Result doWork() {
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The cast requires the binder returned by VegaService to be its local Binder
                // class.
                VegaService localService = ((VegaService.Binder) service).getService();
                vegaService = new WeakReference<VegaService>(localService);
                // The reference is set before capture, so a later finish can find the service and
                // release it.
                localService.capture(DownloadDecryptionWork.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                try {
                    vegaService.get().release(DownloadDecryptionWork.this);
                    vegaService = new WeakReference<VegaService>(null);
                    mConnection = null;
                } catch (Exception e) {
                    Log.w(TAG, e.getMessage(), e);
                }
            }
        };
        Intent intent = new Intent(getApplicationContext(), VegaService.class);
        // bindService returns at once and the connection callback comes later, hence the polling
        // loop below.
        getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        try {
            // Checks every 50 ms until the service arrives, the connection is cleared by a
            // disconnect, or the work is stopped. There is no time limit beyond that.
            while (mConnection != null && vegaService.get() == null && !isStopped()) {
                Thread.sleep(50);
            }
            // If stopped or disconnected before the service arrived, the work asks to be retried.
            if (null == vegaService.get()) {
                return Result.RETRY;
            }

            // -1 is used when the input data has no "messageId".
            messageEntry = vegaService.get().getMessengerService().getMessageById(getInputData().getLong("messageId", -1));
            MessagePayload messagePayload = messageEntry.getOrParseMessagePayload();
            final MediaDownloadStatus status = messageEntry.getDownloadStatus();

            // Clears the finished and error flags so progress updates show the message as in
            // progress.
            status.setFinished(false);
            status.setError(false);
            Log.d(TAG, "Decrypting downloaded media " + messageEntry);

            String mediaCryptoFilePath = (String) messageEntry.getMetaInfo().get("mediaCryptoFilePath");

            FileInputStream encryptedInputStream = null;
            FileOutputStream decryptedOutputStream = null;
            try {
                encryptedInputStream = new FileInputStream(mediaCryptoFilePath);
                decryptedOutputStream = new FileOutputStream(status.getFile());
                ChatEntry chat = vegaService.get().getMessengerService().getChat(messageEntry.getChatId());
                // If "mediaCryptoSize" is missing or not a number, the total stays 0 and the
                // failure is only logged.
                long mediaEncryptedTotal = 0;
                try {
                    mediaEncryptedTotal = Long.valueOf((String) messageEntry.getMetaInfo().get("mediaCryptoSize"));
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage(), e);
                }
                PresetLengthProgressListener progressProxy = new PresetLengthProgressListener(
                        new FilterByStepProgressListener(new IoProgressListener() {
                            @Override
                            public void progress(long done, long total) {
                                // Decryption fills the part of the overall status range after the
                                // download share. processed = MEDIA_DOWNLOAD_TOTAL +
                                // MEDIA_DECRYPTION_TOTAL × done/total. For example, done/total =
                                // 0.5 gives the download total plus half the decryption total. A
                                // total of 0 yields the download total alone.
                                final double progress;
                                if (total > 0) {
                                    progress = done * 1.0 / total;
                                } else {
                                    progress = 0.0;
                                }
                                status.setProcessed(MediaDownloadStatus.MEDIA_DOWNLOAD_TOTAL + (long) (MediaDownloadStatus.MEDIA_DECRYPTION_TOTAL.longValue() * progress));
                                status.setProgressProcessed(done);
                                status.setProgressTotal(total);
                                vegaService.get().getDownloadService().postStatusUpdate(status);
                            }
                        }, 0.05),
                        mediaEncryptedTotal
                );
                status.setMessageEntry(messageEntry);
                // A non-empty key in the payload selects stream decryption with keys derived from
                // that key. Otherwise the messenger service decrypts with the chat's session via
                // decryptData.
                if (((HasMediaFile) messagePayload).getKey() != null && !((HasMediaFile) messagePayload).getKey().isEmpty()) {
                    Sha512Digest sha512DigestMessage = new Sha512Digest();
                    SignalProtocolStoreImpl signalProtocolStore = vegaService.get().getMessengerService().getSignalProtocolStore();
                    SessionCipher sessionCipher = new SessionCipher(
                            signalProtocolStore,
                            signalProtocolStore.getCurveProvider(),
                            signalProtocolStore.getHashProvider(),
                            new SignalProtocolAddress(chat.getJid(), 1)
                    );
                    // The Base64 key is expanded into a cipher key, a MAC key and an IV, which
                    // become the message keys for this one stream.
                    DerivedMessageSecrets secrets = new DerivedMessageSecrets(Base64.decode(((HasMediaFile) messagePayload).getKey(), Base64.NO_WRAP));
                    MessageKeys keys = new MessageKeys(secrets.getCipherKey(), secrets.getMacKey(), secrets.getIv(), -1);
                    // The digest is fed while the stream is decrypted, so the check below needs no
                    // second pass over the file.
                    sessionCipher.decryptStream(keys, encryptedInputStream, null, decryptedOutputStream, sha512DigestMessage, new SignalProgressListenerAdapter(progressProxy));
                    // Verification
                    byte[] digest = sha512DigestMessage.doFinal();
                    byte[] expectedDigest = Base64.decode(((HasMediaFile) messagePayload).getHash(), Base64.NO_WRAP);
                    // On a mismatch the decrypted file is deleted and the exception sends control
                    // to the outer catch, which reports a download error.
                    if (!Arrays.equals(digest, expectedDigest)) {
                        IOUtils.deleteFile(status.getFile());
                        throw new InvalidMacException("Mac verification for downloaded message has failed");
                    }
                } else {
                    vegaService.get().getMessengerService().decryptData(chat.getJid(), encryptedInputStream, decryptedOutputStream, progressProxy);
                }
                // The entry is read again before editing, so the save below starts from the stored
                // entry and not from the copy loaded before decryption.
                messageEntry = vegaService.get().getMessengerService().getMessageById(messageEntry.getId());
                messageEntry.setActionRequired(false);
                messageEntry.getMetaInfo().put("mediaFilePath", status.getFile());
                if (messagePayload instanceof ImagePayload) {
                    File previewFile = ImageUtils.scaleImageToPreview(getApplicationContext(), status.getFile());
                    messageEntry.getMetaInfo().put("previewFilePath", previewFile.getAbsolutePath());
                } else if (messagePayload instanceof VideoPayload) {
                    File previewFile = IOUtils.createPreviewFile(getApplicationContext());
                    FileOutputStream previewOutputStream = new FileOutputStream(previewFile);
                    try {
                        // The thumbnail is compressed to JPEG at quality 60. If this fails, it is
                        // only logged, "previewFilePath" is left unset, and the decryption still
                        // completes.
                        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(status.getFile(), MediaStore.Video.Thumbnails.MINI_KIND);
                        thumbnail.compress(Bitmap.CompressFormat.JPEG, 60, previewOutputStream);
                        messageEntry.getMetaInfo().put("previewFilePath", previewFile.getAbsolutePath());
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to generate video preview: " + e.getMessage(), e);
                    } finally {
                        IOUtils.closeQuietly(previewOutputStream);
                    }
                }
                // Processed becomes the full download plus decryption total, marking both phases
                // done.
                status.setProcessed(MediaDownloadStatus.MEDIA_DOWNLOAD_TOTAL + MediaDownloadStatus.MEDIA_DECRYPTION_TOTAL);
                status.finish();
                messageEntry.setDownloadStatus(status);
                vegaService.get().getMessengerService().saveOrUpdateMessage(messageEntry);
                vegaService.get().getMessengerService().messageChanged(messageEntry);

                vegaService.get().getDownloadService().postStatusUpdate(status);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                // After an error the work still returns SUCCESS, so it is not retried. The failure
                // is handled by the download service instead.
                vegaService.get().getDownloadService().onDownloadError(messageEntry, status);
            } finally {
                IOUtils.closeQuietly(encryptedInputStream);
                IOUtils.closeQuietly(decryptedOutputStream);
                // The temporary file is deleted on every path, after both streams are closed.
                IOUtils.deleteFile(status.getTempFile());
            }
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage(), e);
            return Result.FAILURE;
        } finally {
            finish();
        }
        return Result.SUCCESS;
    }
}
