package com.quarano.vega.messenger;

import android.content.Context;
import android.content.Intent;

import com.quarano.vega.db.model.DownloadsInfoEntry;
import com.quarano.vega.db.model.MediaDownloadStatus;
import com.quarano.vega.db.model.MessageEntry;

import rx.Observable;

/**
 * Media downloads for message entries, plus streams of download status and cancellations.
 */
public interface DownloadService {
    /**
     * Downloaded file would be written to the {@link MessageEntry#getMetaInfo()} with key "mediaFilePath".
     * Prepared preview file would be written to the {@link MessageEntry#getMetaInfo()} with key "previewFilePath".
     */
    MessageEntry forceMessageDownload(MessageEntry entry);

    void enqueueMessageDownload(MessageEntry entry);

    void cancelLoading(MessageEntry entry);

    void startDownloadStatusWatching(MessageEntry entry);

    void saveOrUpdateDownloadsInfo(DownloadsInfoEntry message);

    /**
     * Called by the decryption work when decryption or preview handling fails.
     */
    void onDownloadError(MessageEntry messageEntry, MediaDownloadStatus status);

    void onDownloadFinished(Intent intent);

    /**
     * Called repeatedly while decrypting and once more when finished.
     */
    void postStatusUpdate(MediaDownloadStatus status);

    void stopMessageDownloadStatusWatching();

    void stopMessageDownloadStatusWatching(MessageEntry entry);

    Observable<MediaDownloadStatus> getDownloadStatusSubscription();

    Observable<MessageEntry> getJobCancellationSubject();

    void onDestroy(Context context);
}
