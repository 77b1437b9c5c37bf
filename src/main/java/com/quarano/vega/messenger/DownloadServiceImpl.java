/*
 * Tracks media downloads for chat messages: downloadMessage chooses a target file and URL by
 * payload type, enqueues the encrypted file in a lazily built Fetch instance, and saves a
 * DownloadsInfoEntry that links the Fetch download id to the message id. The Fetch listener sends
 * status 901 updates to checkDownloadStatus for progress and sends terminal updates to
 * onDownloadFinished. On success, onDownloadFinished queues a WorkManager decryption job; on
 * failure, onDownloadError handles it. State is stored as JSON under the message's
 * "downloadStatus" meta key, and each change is also pushed as a copy through a PublishSubject
 * that observers subscribe to. cancelLoading and forceMessageDownload let callers stop a transfer
 * or restart it.
 */
package com.quarano.vega.messenger;

import android.content.Context;
import android.content.Intent;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.quarano.vega.BuildConfig;
import com.quarano.vega.db.DBHelper;
import com.quarano.vega.db.chats.ChatDBRepository;
import com.quarano.vega.db.chats.ChatDBRepositoryImpl;
import com.quarano.vega.db.chats.DownloadsInfoDBRepository;
import com.quarano.vega.db.chats.MessageDBRepositoryImpl;
import com.quarano.vega.db.chats.MessageDbRepository;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.DownloadsInfoEntry;
import com.quarano.vega.db.model.MediaDownloadStatus;
import com.quarano.vega.db.model.MessageDeliveryStatusEnum;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.messenger.payloads.AudioPayload;
import com.quarano.vega.messenger.payloads.FilePayload;
import com.quarano.vega.messenger.payloads.HasMediaFile;
import com.quarano.vega.messenger.payloads.ImagePayload;
import com.quarano.vega.messenger.payloads.MessagePayload;
import com.quarano.vega.messenger.payloads.VideoPayload;
import com.quarano.vega.messenger.uploads.UploadsHelper;
import com.quarano.vega.utils.IOUtils;
import com.quarano.vega.utils.logging.Log;
import com.quarano.vega.utils.rx.BaseSchedulerProvider;
import com.tonyodev.fetch.Fetch;
import com.tonyodev.fetch.HttpUrlConnectionConfigurer;
import com.tonyodev.fetch.listener.FetchListener;
import com.tonyodev.fetch.request.Request;
import com.tonyodev.fetch.request.RequestInfo;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import rx.BackpressureOverflow;
import rx.Observable;
import rx.Observer;
import rx.functions.Action0;
import rx.subjects.PublishSubject;

/**
 * Class responsible for all long running downloads/uploads
 */
public class DownloadServiceImpl implements DownloadService {
    public static final String TAG = "DownloadServiceImpl";

    /**
     * Held weakly so the service does not keep the Context reachable; every use goes through
     * context.get(), which yields null once the Context has been collected.
     */
    private WeakReference<Context> context;
    private MessageDbRepository messageDbRepository;
    private ChatDBRepository chatDBRepository;
    private BaseSchedulerProvider schedulerProvider;
    private MessengerService messengerService;
    private DownloadsInfoDBRepository downloadsInfoDBRepository;

    /**
     * Runs the downloadMessage calls scheduled by processDownloadPendingMessages, at most five at
     * a time; enqueueMessageDownload and forceMessageDownload run downloadMessage on the caller's
     * thread instead.
     */
    private final ExecutorService pool;

    /**
     * Emits copies of download status updates
     */
    private PublishSubject<MediaDownloadStatus> downloadStatusSubscription = PublishSubject.create();

    /**
     * Emits messages whose loading was cancelled
     */
    private PublishSubject<MessageEntry> downloadsCancellationSubscription = PublishSubject.create();

    public DownloadServiceImpl(Context context,
                               DBHelper dbHelper,
                               BaseSchedulerProvider schedulerProvider,
                               MessengerService messengerService) {
        this.context = new WeakReference<>(context);
        this.messageDbRepository = new MessageDBRepositoryImpl(dbHelper);
        this.chatDBRepository = new ChatDBRepositoryImpl(dbHelper);
        this.schedulerProvider = schedulerProvider;
        this.messengerService = messengerService;
        this.downloadsInfoDBRepository = new DownloadsInfoDBRepository(dbHelper);
        pool = Executors.newFixedThreadPool(5);
    }
    /**
     * Built on first use by getFetch, then released and set back to null by onDestroy, after which
     * the next getFetch call builds and registers a fresh instance.
     */
    private Fetch fetch_;

    /**
     * Synchronized so that pool threads and listener callbacks arriving together build only one
     * instance and register only one listener.
     */
    protected synchronized Fetch getFetch() {
        if (fetch_ == null) {
            new Fetch.Settings(context.get())
                    .setConcurrentDownloadsLimit(3)
                    .setOnUpdateInterval(300)
                    // 200: any network
                    .setAllowedNetwork(200)
                    .enableLogging(true)
                    .apply();
            // Each Fetch connection is passed to the build's connection strategy, and the cast
            // means only HTTPS connections are accepted. An IOException from the strategy is only
            // logged, and the connection is used as configured up to that point.
            Fetch.setHttpUrlConnectionConfigurer(new HttpUrlConnectionConfigurer() {
                @Override
                public void configure(HttpURLConnection connection) {
                    try {
                        BuildConfig.CONNECTION_STRATEGY.configureDownloadFilesConnection((HttpsURLConnection) connection, context.get());
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            });

            fetch_ = Fetch.newInstance(context.get());

            // Terminal statuses go to onDownloadFinished. A 901 update is matched back to its
            // stored DownloadsInfoEntry and republished as progress; an id with no stored entry is
            // ignored.
            fetch_.addFetchListener(new FetchListener() {
                @Override
                public void onUpdate(long downloadId, int downloadStatus, int progress, long fileSize, long fileRemainingBytes, int error) {
                    Log.d(TAG, "onUpdate " + downloadId + " Status " + downloadStatus + " progress " + progress + " error " + error);
                    // 903: done, 904: error, 905: removed, 901: downloading
                    if (downloadStatus == 903
                            || downloadStatus == 904
                            || downloadStatus == 905) {

                        onDownloadFinished(downloadId);
                    } else if (downloadStatus == 901) {
                        DownloadsInfoEntry downloadsInfoEntry = downloadsInfoDBRepository.getByDownloadId(downloadId);
                        if (downloadsInfoEntry != null) {
                            checkDownloadStatus(downloadsInfoEntry);
                        }
                    }
                }
            });
        }

        return fetch_;
    }


    /**
     * Starts downloading media of messages that still require it.
     *
     * @param chat chat that contains media that needs to be downloaded (if null, all chats are processed)
     */
    public void processDownloadPendingMessages(ChatEntry chat) {
        // A null chat id asks the repository for messages from every chat. Each emitted message
        // that still needs a download is handed to the pool, so file creation and database writes
        // do not block the computation scheduler.
        messageDbRepository.observeMessagesByActionRequired(chat != null ? chat.getId() : null)
                .subscribeOn(schedulerProvider.computation())
                .observeOn(schedulerProvider.computation())
                .subscribe(new Observer<MessageEntry>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage(), e);
                    }

                    @Override
                    public void onNext(final MessageEntry messageEntry) {
                        if (MediaDownloadStatus.needsDownload(messageEntry)) {
                            pool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    downloadMessage(messageEntry, false);
                                }
                            });
                        }
                    }
                });
    }

    @Override
    public void enqueueMessageDownload(MessageEntry message) {
        // Runs synchronously on the caller's thread; downloadMessage itself skips statuses that
        // are finished or already hold a download info id.
        downloadMessage(message, false);
    }

    @Override
    public MessageEntry forceMessageDownload(MessageEntry messageEntry) {
        // A download-type status is restarted directly and the same entry is returned. Any other
        // status is treated as an upload to resend: it is reset to unfinished and error-free, and
        // delivery is requested again.
        if (messageEntry.getDownloadStatus().isDownload()) {
            downloadMessage(messageEntry, true);

            return messageEntry;
        }

        MediaDownloadStatus status = messageEntry.getDownloadStatus();

        status.setFinished(false);
        status.setError(false);

        HasMediaFile payload = (HasMediaFile) messageEntry.getOrParseMessagePayload();
        // With no media URL yet, the stored upload ids are removed so the resend is not tied to
        // earlier upload attempts.
        if (payload.getMediaUrl() == null) {
            messageEntry.getMetaInfo().remove("mediaUploaderFileUploadId");
            messageEntry.getMetaInfo().remove("mediaSS3FileUploadId");
        }
        // put message back to action queue and mark it as required to re-send message
        messageEntry.setActionRequired(true);

        // Saved before deliverMessage so the database already holds the reset status and the
        // loadForced flag when delivery begins.
        messageEntry.getMetaInfo().put("downloadStatus", status.toJson());
        messageEntry.getMetaInfo().put("loadForced", String.valueOf(true));
        messageDbRepository.saveOrUpdate(messageEntry);
        messengerService.deliverMessage(chatDBRepository.getById(messageEntry.getChatId()), messageEntry);

        return messageEntry;
    }

    /**
     * Reached from the Fetch listener for terminal statuses. The status is taken from the
     * message's stored JSON, or a clean status if none is stored. The outcome is read again from
     * Fetch by id, not from the listener's arguments, and any other status leaves everything
     * unchanged.
     */
    public void onDownloadFinished(long downloadId) {
        DownloadsInfoEntry downloadInfo = downloadsInfoDBRepository.getByDownloadId(downloadId);
        if (downloadInfo == null) {
            Log.e(TAG, "DownloadInfo is null. DownloadId " + downloadId);
            return;
        }
        MessageEntry message = messageDbRepository.getById(downloadInfo.getMessageId());


        MediaDownloadStatus status;

        if (message.getMetaInfo().containsKey("downloadStatus")) {
            status = MediaDownloadStatus.parse(message.getMetaInfo().get("downloadStatus"));
        } else {
            status = MediaDownloadStatus.cleanDownloadStatus();
        }
        RequestInfo info = getFetch().get(downloadId);
        if (info == null) {
            Log.e(TAG, "RequestInfo is null. DownloadId " + downloadId);
            return;
        }
        if (info.getStatus() == 903) {
            onDownloadSuccess(message, status, info, downloadId);
        } else if (info.getStatus() == 904 || info.getStatus() == 905) {
            Log.d(TAG, "Download failed, reason: " + info.getError());
            onDownloadError(message, status);
        }

    }

    /**
     * Marks the download phase as complete: processed is set to the full MEDIA_DOWNLOAD_TOTAL and
     * the progress type switches to DECRYPTION. The message is then saved and announced, and only
     * after that is decryption queued. An exception at any step, including queueing the work,
     * turns the download into an error through onDownloadError.
     */
    private void onDownloadSuccess(MessageEntry message, MediaDownloadStatus status, RequestInfo info, long downloadId) {
        Log.d(TAG, "Download finished successfully " + message + " " + status + ": " + info);

        try {
            // download successful
            // updating in-database message
            message = messageDbRepository.getById(message.getId());

            // the downloaded file is still encrypted; decryption runs in background work

            message.getMetaInfo().put("mediaCryptoFilePath", info.getFilePath());
            // The encrypted file's path and size go into the message meta info, because the
            // decryption work request below carries only the message id.
            message.getMetaInfo().put("mediaCryptoSize", String.valueOf(info.getFileSize()));

            status.setError(false);
            status.setProcessed(MediaDownloadStatus.MEDIA_DOWNLOAD_TOTAL);
            status.switchProgressType(MediaDownloadStatus.ProgressType.DECRYPTION);
            message.setDownloadStatus(status);

            messageDbRepository.saveOrUpdate(message);
            messengerService.messageChanged(message);

            // postStatusUpdate throws unless the status has its message attached.
            status.setMessageEntry(message);
            postStatusUpdate(status);

            startMediaDecryption(message);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            onDownloadError(message, status);
        }
    }

    private void startMediaDecryption(MessageEntry messageEntry) {
        // Decryption is allowed to run with no network connection at all.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                .build();

        Data.Builder dataBuilder = new Data.Builder()
                .putLong("messageId", messageEntry.getId());

        OneTimeWorkRequest work =
                new OneTimeWorkRequest.Builder(DownloadDecryptionWork.class)
                        .setConstraints(constraints)
                        .setInputData(dataBuilder.build())
                        .build();

        // The unique work name is built from the message id, and REPLACE cancels any unfinished
        // decryption job for the same message before queueing this one.
        WorkManager.getInstance()
                .beginUniqueWork("mediaDecryption" + messageEntry.getId(), ExistingWorkPolicy.REPLACE, work)
                .enqueue();
    }

    /**
     * Returns true while the download is still running, and false when Fetch no longer knows the
     * id, the message has no status, the status is finished, or Fetch reports a terminal state.
     * Fetch progress is a 0–100 percentage. For example, progress 40 on a 1,000,000-byte file sets
     * processed to 0.4 of MEDIA_DOWNLOAD_TOTAL and progressProcessed to 1,000,000 * 40 / 100 =
     * 400,000 bytes.
     */
    private boolean checkDownloadStatus(DownloadsInfoEntry downloadInfo) {
        RequestInfo info = getFetch().get(downloadInfo.getDownloadId());
        if (info == null) {
            return false;
        }

        Log.d(TAG, "Download status: " + info);

        MessageEntry message = messageDbRepository.getById(downloadInfo.getMessageId());
        MediaDownloadStatus status = message.getDownloadStatus();

        if (status == null) {
            return false;
        }

        status.setMessageEntry(message);

        if (status.isFinished()) {
            return false;
        }
        switch (info.getStatus()) {
            // done, error, removed
            case 903:
            case 904:
            case 905: {
                return false;
            }
            default: {
                // When the size is zero or unknown, the previous progress values are kept, but an
                // update is still posted.
                if (info.getFileSize() > 0) {
                    status.setProcessed((long) (MediaDownloadStatus.MEDIA_DOWNLOAD_TOTAL * ((double) info.getProgress() / 100)));
                    status.setProgressProcessed(info.getFileSize() * info.getProgress() / 100);
                }

                postStatusUpdate(status);

                return true;
            }
        }
    }

    /**
     * Removes the message's download from the observed downloads.
     *
     * @param message
     */
    @Override
    public void stopMessageDownloadStatusWatching(MessageEntry message) {
        if (message == null) {
            // ignoring null messages
            return;
        }

        MediaDownloadStatus status = message.getDownloadStatus();

        if (status == null) {
            return;
        }
        if (status.isFinished()) {
            return;
        }
        if (status.isError()) {
            return;
        }
        if (status.getDownloadInfoId() == null) {
            return;
        }

        DownloadsInfoEntry downloadsInfoEntry = downloadsInfoDBRepository.getById(status.getDownloadInfoId());

        if (downloadsInfoEntry == null) {
            return;
        }

        observedDownloads.remove(downloadsInfoEntry);
    }

    @Override
    public void startDownloadStatusWatching(MessageEntry message) {
        Log.d(TAG, "startDownloadStatusWatching " + message.getStanzaId());
    }

    /**
     * Timer for constantly checking downloads status
     */
    public class DownloadsTimerTask extends TimerTask {

        /**
         * Collects every download that checkDownloadStatus reports as no longer running and
         * removes them after the loop, because removing during iteration would throw
         * ConcurrentModificationException. The timer is cancelled once nothing is left to watch.
         */
        @Override
        public void run() {
            List<DownloadsInfoEntry> downloadsToRemove = new ArrayList<>();

            // Iterating a synchronizedList requires holding its lock by hand; the single removeAll
            // and isEmpty calls below lock on their own.
            synchronized (observedDownloads) {
                for (DownloadsInfoEntry downloadInfo : observedDownloads) {
                    if (!checkDownloadStatus(downloadInfo)) {
                        downloadsToRemove.add(downloadInfo);
                    }
                }
            }

            observedDownloads.removeAll(downloadsToRemove);

            if (observedDownloads.isEmpty()) {
                timer.cancel();
            }
        }
    }

    List<DownloadsInfoEntry> observedDownloads = Collections.synchronizedList(new ArrayList<DownloadsInfoEntry>());

    /**
     * Once cancelled, by the timer task or by stopMessageDownloadStatusWatching, a java.util.Timer
     * accepts no further tasks.
     */
    Timer timer = new Timer("DownloadsStatusTimer");

    @Override
    public void stopMessageDownloadStatusWatching() {
        // Cancelling a Timer that is already cancelled has no effect, and any exception here is
        // only logged.
        observedDownloads.clear();
        try {
            timer.cancel();
        } catch (Exception ignored) {
            Log.w(TAG, ignored.getMessage(), ignored);
        }
    }

    /**
     * Re-reads the message so the decision is based on the stored status rather than the caller's
     * copy. Messages that are finished, failed or have no status are left alone. Otherwise,
     * cancellation subscribers are notified first; then upload work is cancelled, and the Fetch
     * download is removed if a download info id is stored.
     */
    @Override
    public void cancelLoading(MessageEntry messageEntry) {
        messageEntry = messageDbRepository.getById(messageEntry.getId());
        MediaDownloadStatus status = messageEntry.getDownloadStatus();

        // nothing to cancel
        if (status == null) {
            return;
        }
        // nothing to cancel
        if (status.isFinished()) {
            Log.d(TAG, "Message loading has finished already.");
            return;
        }
        // nothing to cancel
        if (status.isError()) {
            Log.d(TAG, "Message loading has finished with error already.");
            return;
        }

        // notifying subscribers about the cancelled job
        downloadsCancellationSubscription.onNext(messageEntry);

        // clearing upload jobs
        if (status.isUpload()) {
            WorkManager.getInstance().cancelUniqueWork(UploadsHelper.createJobTag(messageEntry));

            // Only uploads that have not been sent yet are marked failed and set to ERROR
            // delivery; for any other delivery state, only the unique work is cancelled.
            if (messageEntry.getDeliveryStatus() == MessageDeliveryStatusEnum.NEW ||
                    messageEntry.getDeliveryStatus() == MessageDeliveryStatusEnum.NEW_ENCRYPTION_READY ||
                    messageEntry.getDeliveryStatus() == MessageDeliveryStatusEnum.NEW_PACKING) {
                MediaDownloadStatus uploadStatus = messageEntry.getDownloadStatus();
                uploadStatus.onError();
                messageEntry.setDownloadStatus(uploadStatus);
                uploadStatus.setMessageEntry(messageEntry);
                postStatusUpdate(uploadStatus); // message upload cancelled

                messageEntry.setDeliveryStatus(MessageDeliveryStatusEnum.ERROR);
                messengerService.saveOrUpdateMessage(messageEntry);
                messengerService.messageChanged(messageEntry);
            }
        }


        // clearing download jobs
        if (status.getDownloadInfoId() == null) {
            Log.d(TAG, "No download info provided yet");
            return;
        }

        DownloadsInfoEntry downloadsInfoEntry = downloadsInfoDBRepository.getById(status.getDownloadInfoId());
        if (downloadsInfoEntry == null) {
            return;
        }

        // Removing the Fetch request is followed by marking the status failed and clearing its
        // info id, so a later downloadMessage call is not skipped as already in progress.
        if (status.isDownload()) {
            getFetch().remove(downloadsInfoEntry.getDownloadId());
            status.onError(); // message download cancelled
            status.setDownloadInfoId(null);
            messageEntry.setDownloadStatus(status);
            messageDbRepository.saveOrUpdate(messageEntry);

            messengerService.messageChanged(messageEntry);
        }
    }

    @Override
    public void saveOrUpdateDownloadsInfo(DownloadsInfoEntry downloadsInfoEntry) {
        downloadsInfoDBRepository.saveOrUpdate(downloadsInfoEntry);
    }

    /**
     * Starts one download. It reuses the stored status JSON or a clean status, and skips when the
     * status is finished or already holds a download info id. It then picks the local target file
     * and URL from the payload type. Fetch writes into a separate crypto file, and the plain
     * target path is only recorded in the status. Any failure, including an unknown payload type,
     * goes to onDownloadError.
     */
    private void downloadMessage(MessageEntry messageEntry, boolean force) {
        Log.d(TAG, "downloadMessage " + messageEntry.getStanzaId());

        MediaDownloadStatus status;

        if (messageEntry.getMetaInfo().containsKey("downloadStatus")) {
            status = MediaDownloadStatus.parse(messageEntry.getMetaInfo().get("downloadStatus"));
        } else {
            status = MediaDownloadStatus.cleanDownloadStatus();
        }

        if (status.isFinished()) {
            Log.d(TAG, "Download is already finished. Skipping.");
            // download has finished already
            return;
        }

        if (status.getDownloadInfoId() != null) {
            Log.d(TAG, "Download is already in progress. Skipping.");
            // download is already in progress
            return;
        }

        status.setFinished(false);
        status.setError(false);
        status.setMessageEntry(messageEntry);
        try {
            MessagePayload payload = messageEntry.getOrParseMessagePayload();

            File downloadFile;
            String url;

            if (payload instanceof ImagePayload) {
                downloadFile = IOUtils.createImageFile(context.get());
                url = ((ImagePayload) payload).getImageUrl();
            } else if (payload instanceof VideoPayload) {
                downloadFile = IOUtils.createVideoFile(context.get());
                url = ((VideoPayload) payload).getVideoUrl();
            } else if (payload instanceof AudioPayload) {
                downloadFile = IOUtils.createAudioFile(context.get());
                url = ((AudioPayload) payload).getAudioUrl();
            } else if (payload instanceof FilePayload) {
                downloadFile = IOUtils.createDocumentFile(context.get(), ((FilePayload) payload).getName());
                url = ((FilePayload) payload).getUrl();
            } else {
                throw new RuntimeException("Unknown payload type received: " + payload);
            }

            Log.d(TAG, "downloadMessage " + url);
            status.setFile(downloadFile.getAbsolutePath());
            File cryptoFile = IOUtils.createCryptoFile(context.get());
            // Request takes the directory and the file name separately, so the crypto file's
            // parent and name are passed.
            Request request = new Request(url, cryptoFile.getParent(), cryptoFile.getName());
            long downloadId = getFetch().enqueue(request);

            DownloadsInfoEntry downloadsInfoEntry = new DownloadsInfoEntry();
            downloadsInfoEntry.setUrl(url);
            downloadsInfoEntry.setDownloadId(downloadId);
            downloadsInfoEntry.setMessageId(messageEntry.getId());
            downloadsInfoEntry.setType("mediaDownload");
            downloadsInfoDBRepository.saveOrUpdate(downloadsInfoEntry);

            // The entry's id is read only after saveOrUpdate has stored it.
            status.setDownloadInfoId(downloadsInfoEntry.getId());

            // Writing the info id into the stored status JSON makes a repeat call, or another
            // processDownloadPendingMessages pass, see the download as in progress and skip it.
            messageEntry.getMetaInfo().put("downloadStatus", status.toJson());
            messageDbRepository.saveOrUpdate(messageEntry);

            postStatusUpdate(status);
        } catch (Exception e) {
            // something went wrong with io/db
            Log.w(DownloadServiceImpl.class.getName(), e.getMessage(), e);
            onDownloadError(messageEntry, status);
        }
    }

    @Override
    public void onDownloadError(MessageEntry message, MediaDownloadStatus status) {
        Log.d(TAG, "Download failed " + message + " " + status);
        if (status.getDownloadInfoId() != null) {
            DownloadsInfoEntry downloadInfo = downloadsInfoDBRepository.getById(status.getDownloadInfoId());
            getFetch().remove(downloadInfo.getDownloadId());
        }
        status.setError(true);
        status.setFinished(false);
        status.setDownloadInfoId(null);
        message.setActionRequired(false);

        message.getMetaInfo().put("downloadStatus", status.toJson());
        messageDbRepository.saveOrUpdate(message);
        messengerService.messageChanged(message);

        status.setMessageEntry(message);
        postStatusUpdate(status);

        // deleting failed downloads
        IOUtils.deleteFile(status.getFile());
        IOUtils.deleteFile(status.getTempFile());
    }

    @Override
    public void onDownloadFinished(Intent intent) {
    }

    @Override
    public Observable<MediaDownloadStatus> getDownloadStatusSubscription() {
        // Each call wraps the shared subject in a new chain. A subscriber that falls behind keeps
        // at most 100 pending updates, the oldest are dropped first, and the empty callback does
        // nothing on overflow. Delivery happens on the UI scheduler, and because PublishSubject
        // replays nothing, subscribers see only updates posted after they subscribe.
        return downloadStatusSubscription
                .onBackpressureBuffer(100, new Action0() {
                    @Override
                    public void call() { }
                }, BackpressureOverflow.ON_OVERFLOW_DROP_OLDEST)
                .subscribeOn(schedulerProvider.ui())
                .observeOn(schedulerProvider.ui());
    }

    @Override
    public void postStatusUpdate(MediaDownloadStatus status) {
        // Callers must call setMessageEntry first; a missing message is thrown as an error rather
        // than emitted.
        if (status.getMessageEntry() == null) {
            throw new RuntimeException("status.Message is null");
        }

        // subscribers receive a copy, not the mutable status itself
        downloadStatusSubscription.onNext(new MediaDownloadStatus(status));
    }

    @Override
    public Observable<MessageEntry> getJobCancellationSubject() {
        // Emits only messages cancelled after subscription, on whichever thread called
        // cancelLoading.
        return downloadsCancellationSubscription;
    }

    @Override
    public void onDestroy(Context context) {
        if(fetch_ != null) {
            fetch_.release();
            fetch_ = null;
        }
    }
}
