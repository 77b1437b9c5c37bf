/*
 * Uploads the encrypted file that the encryption step recorded under "mediaCryptoFilePath", then
 * hands the message to delivery. First it rejects files over the size limit and obtains an
 * authenticated XMPP connection. It then hashes the file and sends a media upload query carrying
 * that hash, which returns an upload id, a URL and signed request headers. The file is PUT as
 * multipart form data to that URL with OkHttp, and on success a second query with the upload id
 * returns the media URL, which is written into the message payload before deliverMessage is
 * called. Hashing and upload progress go into the shared MediaDownloadStatus, and the base class's
 * cancellation flag aborts either phase from its progress callback.
 */
package com.quarano.vega.messenger.uploads;

import androidx.work.Worker;

import com.quarano.vega.db.model.DownloadsInfoEntry;
import com.quarano.vega.db.model.MediaDownloadStatus;
import com.quarano.vega.db.model.MessageDeliveryStatusEnum;
import com.quarano.vega.messenger.payloads.HasMediaFile;
import com.quarano.vega.messenger.payloads.MessagePayload;
import com.quarano.vega.utils.FilterByStepProgressListener;
import com.quarano.vega.utils.IOUtils;
import com.quarano.vega.utils.IoProgressListener;
import com.quarano.vega.utils.NetworkUtils;
import com.quarano.vega.utils.PresetLengthProgressListener;
import com.quarano.vega.utils.logging.Log;
import com.quarano.vega.xmpp.stanzas.VegaMediaUploadIq;
import com.quarano.vega.xmpp.stanzas.VegaMediaUploadResponseIq;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.packet.Stanza;

public class MediaS3UploadWorker extends MediaUploadWorker {

    /**
     * Used only for the upload query; the final query asks the connection factory again.
     */
    private AbstractXMPPConnection connection;

    @Override
    protected Result doInternal() {
        try {
            MediaDownloadStatus uploadStatus = messageEntry.getDownloadStatus();
            File encrypted = new File((String) messageEntry.getMetaInfo().get("mediaCryptoFilePath"));
            // The limit is strict: a file of exactly 100,000,000 bytes passes, and one byte more
            // is rejected.
            if (encrypted.length() > 100000000) {
                // Max allowed file 100 MB
                Log.w(TAG, "File is too big to upload");
                // The status, the message and the stored entry are all marked as errored here,
                // because this path returns SUCCESS and so no retry and no onUploadError follow.
                uploadStatus.onError();
                uploadStatus.setErrorType(1);
                messageEntry.setDeliveryStatus(MessageDeliveryStatusEnum.ERROR);
                messageEntry.setDownloadStatus(uploadStatus);
                vegaService.get().getMessengerService().saveOrUpdateMessage(messageEntry);
                postStatusUpdate(messageEntry, uploadStatus);

                IOUtils.deleteFile((String) messageEntry.getMetaInfo().get("mediaCryptoFilePath"));
                IOUtils.deleteFile((String) messageEntry.getMetaInfo().get("mediaPackedFilePath"));
                return Result.SUCCESS; // Cancel the work and clean up
            }


            // Upload file
            try {
                // A connection failure is the one case returned as RETRY, which leaves the
                // scheduler to run this step again; every later exception ends in FAILURE.
                connection = vegaService.get().getConnectionFactory().getOrOpenAuthenticatedConnection();
            } catch (Exception e) {
                Log.w(TAG, e.getMessage(), e);
                // Try rescheduling
                return Result.RETRY;
            }

            // From here on, progress callbacks describe hashing until the type switches to UPLOAD
            // below.
            uploadStatus.switchProgressType(MediaDownloadStatus.ProgressType.HASHING);

            FileInputStream fileInputStream = new FileInputStream(encrypted);
            String uploadHash;
            VegaMediaUploadIq createUploadRequest;
            try {
                // The listener chain is given the file length as its preset total and a 0.2 stage
                // weight; the inner callback turns processed/total into a 0..100 hashing figure,
                // e.g. 30 of 200 bytes gives 15.
                PresetLengthProgressListener hashProgressListener = new PresetLengthProgressListener(new FilterByStepProgressListener(new IoProgressListener() {
                    @Override
                    public void progress(long processed, long total) {
                        // Throwing aborts hashForUpload and reaches the outer catch, which marks
                        // the message as errored.
                        if (workCancelled) {
                            //Interrupt the operation
                            throw new RuntimeException("Work cancelled");
                        }

                        double processedWeight;
                        if (total > 0) {
                            processedWeight = processed * 1.0 / total;
                        } else { // Cannot evaluate stream size which means hashingProcessed is unknown
                            processedWeight = 0.0;
                        }

                        uploadStatus.setHashingProcessed((long) (processedWeight * 100));
                        uploadStatus.setProgressProcessed(processed);
                        uploadStatus.setProgressTotal(total);
                        postStatusUpdate(messageEntry, uploadStatus);

                    }
                }, 0.2), encrypted.length());
                // The hash is sent in the upload query before any file bytes are uploaded.
                uploadHash = NetworkUtils.hashForUpload(fileInputStream, hashProgressListener);
                Log.d(TAG, "Upload hash: " + uploadHash);
                createUploadRequest = VegaMediaUploadIq.createQueryRequest(VegaMediaUploadIq.MediaUploadQueryType.MEDIA, "application/octet-stream", uploadHash);
            } finally {
                // The stream is closed whether hashing succeeds or throws; the upload later
                // reopens the file through ProgressRequestBody.
                IOUtils.closeQuietly(fileInputStream);
            }
            uploadStatus.switchProgressType(MediaDownloadStatus.ProgressType.UPLOAD);
            // Hashing is pinned at 100 once hashForUpload returns, whatever the last callback
            // reported.
            uploadStatus.setHashingProcessed(100);
            postStatusUpdate(messageEntry, uploadStatus);

            StanzaCollector stanzaCollector = connection.createStanzaCollectorAndSend(createUploadRequest);
            // nextResultOrThrow throws on an error reply or when no reply arrives in time, which
            // ends the work as FAILURE; the cast expects the server to answer with the upload
            // response type.
            VegaMediaUploadResponseIq createUploadResponse = (VegaMediaUploadResponseIq) stanzaCollector.nextResultOrThrow();
            // Reloaded after the round trip, so the upload id is added to the stored state of the
            // message.
            messageEntry = vegaService.get().getMessengerService().getMessageById(messageEntry.getId());

            messageEntry.getMetaInfo().put("mediaSS3FileUploadId", createUploadResponse.getUploadId());
            Log.d(TAG, "uploadMedia starting media upload");

            // The upload URL is saved as a download-info row of type "mediaUpload", and its id is
            // linked into the status before the transfer begins.
            DownloadsInfoEntry downloadsInfoEntry = new DownloadsInfoEntry();
            downloadsInfoEntry.setMessageId(messageEntry.getId());
            downloadsInfoEntry.setUrl(createUploadResponse.getUrl());
            downloadsInfoEntry.setType("mediaUpload");
            vegaService.get().getDownloadService().saveOrUpdateDownloadsInfo(downloadsInfoEntry);
            uploadStatus.setDownloadInfoId(downloadsInfoEntry.getId());
            messageEntry.setDownloadStatus(uploadStatus);
            vegaService.get().getMessengerService().saveOrUpdateMessage(messageEntry);

            // Request body that reports the upload progress of the encrypted file
            MultipartBody formBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("image", encrypted.getName(),
                            new ProgressRequestBody(encrypted, "application/octet-stream",
                                    new ProgressRequestBody.ProgressListener() {
                                        @Override
                                        public void transferred(long num, long total) {
                                            // Throwing from inside writeTo aborts the request, and
                                            // the outer catch marks the message as errored.
                                            if (workCancelled) {
                                                //Interrupt the operation
                                                throw new RuntimeException("Work cancelled");
                                            }

                                            // Integer arithmetic, e.g. 512 of 2048 bytes gives 25;
                                            // total is the file length, which is nonzero whenever
                                            // a chunk was read.
                                            uploadStatus.setUploadProcessed(100 * num / total);
                                            uploadStatus.setProgressProcessed(num);
                                            uploadStatus.setProgressTotal(total);

                                            postStatusUpdate(messageEntry, uploadStatus);
                                        }
                                    }))
                    .build();

            // The content hash, authorization and date header values all come from the upload
            // response; none are computed on the device.
            Request request = new Request.Builder()
                    .addHeader("X-Amz-Content-Sha256", createUploadResponse.getAmzContentHash())
                    .addHeader("Authorization", createUploadResponse.getAmzAuthorization())
                    .addHeader("X-Amz-Date", createUploadResponse.getAmzDate())
                    .url(createUploadResponse.getUrl())
                    .put(formBody)
                    .build();

            // A new client is built for each upload with no cache; a stalled connect fails after
            // 15 seconds and a stalled write or read after 30.
            OkHttpClient client = new OkHttpClient.Builder()
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .retryOnConnectionFailure(true)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .cache(null)
                    .build();
            // execute blocks this worker thread until the response arrives; a network error throws
            // into the outer catch.
            Response s3Response = client.newCall(request).execute();
            // Only the status is used, so the body is released right away.
            s3Response.close();
            // Reloaded again so the final changes apply to the latest stored state.
            messageEntry = vegaService.get().getMessengerService().getMessageById(messageEntry.getId());
            if (s3Response.isSuccessful()) {
                Log.d(TAG, "Upload successful: " + s3Response);
                uploadStatus.finish();

                // Task completed
                String mediaSS3FileUploadId = (String) messageEntry.getMetaInfo().get("mediaSS3FileUploadId");
                // The id stored before the transfer is read back from the reloaded entry and sent
                // in an "uploaded" query, whose response carries the media URL used in the
                // payload.
                VegaMediaUploadIq createUploadedRequest = VegaMediaUploadIq.createQueryUploadedApplication(mediaSS3FileUploadId, VegaMediaUploadIq.MediaUploadQueryType.MEDIA);
                // A failure here, even after a successful PUT, ends in the outer catch as FAILURE.
                Stanza thumbQueryStanza = vegaService.get().getConnectionFactory().getOrOpenAuthenticatedConnection().createStanzaCollectorAndSend(createUploadedRequest).nextResultOrThrow();
                VegaMediaUploadResponseIq mediaQueryResponse = (VegaMediaUploadResponseIq) thumbQueryStanza;

                MessagePayload messagePayload = messageEntry.getOrParseMessagePayload();
                ((HasMediaFile) messagePayload).setMediaUrl(mediaQueryResponse.getUrl());
                // The payload is serialized back to JSON so the stored message carries the media
                // URL; the cast above expects the payload to implement HasMediaFile.
                messageEntry.setMessage(messagePayload.toJson());
                messageEntry.setActionRequired(false);
                // NEW_PACKED moves the message past the NEW_PACKING state that the base class
                // requires, so a rerun of these workers would stop at that check.
                messageEntry.setDeliveryStatus(MessageDeliveryStatusEnum.NEW_PACKED);
                messageEntry.setDownloadStatus(uploadStatus);
                vegaService.get().getMessengerService().saveOrUpdateMessage(messageEntry);
                postStatusUpdate(messageEntry, uploadStatus);
                vegaService.get().getMessengerService().deliverMessage(vegaService.get().getMessengerService().getChat(messageEntry.getChatId()), messageEntry);

            } else {
                // A non-2xx reply is recorded as an error but still returns SUCCESS, so the
                // scheduler does not retry the upload.
                Log.w(TAG, "Upload failed: " + s3Response);
                uploadStatus.onError();
                messageEntry.setDeliveryStatus(MessageDeliveryStatusEnum.ERROR);
                messageEntry.setDownloadStatus(uploadStatus);
                vegaService.get().getMessengerService().saveOrUpdateMessage(messageEntry);
                postStatusUpdate(messageEntry, uploadStatus);
                vegaService.get().getMessengerService().messageChanged(messageEntry);
            }

            // The temporary files are removed after both a successful and a rejected upload.
            IOUtils.deleteFile((String) messageEntry.getMetaInfo().get("mediaCryptoFilePath"));
            IOUtils.deleteFile((String) messageEntry.getMetaInfo().get("mediaPackedFilePath"));
            return Result.SUCCESS;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            onUploadError(messageEntry);
            return Result.FAILURE;
        }
    }

}
