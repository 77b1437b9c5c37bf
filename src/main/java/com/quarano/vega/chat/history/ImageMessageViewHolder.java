/*
 * Shows an image or video message with its download or upload state, and opens the media when
 * tapped. bind stores the entry and services, then bindMessage draws the thumbnail, subscribes to
 * the shared download-status stream while the transfer is unfinished, and maps each status onto
 * the loader, retry, error and play widgets in updateDownloadStatus. The retry and cancel buttons
 * call DownloadService, and a retry rebinds with the entry it returns. onViewDetachedFromWindow
 * ends the watching and the subscription that the last bind started.
 */
package com.quarano.vega.chat.history;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.Formatter;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.quarano.vega.R;
import com.quarano.vega.adapter.BaseCommonMessageAdapter;
import com.quarano.vega.chat.ChatActivityUtils;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.MediaDownloadStatus;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.messenger.DownloadService;
import com.quarano.vega.messenger.MessengerService;
import com.quarano.vega.messenger.payloads.HasMediaFile;
import com.quarano.vega.messenger.payloads.ImagePayload;
import com.quarano.vega.messenger.payloads.MessagePayload;
import com.quarano.vega.messenger.payloads.VideoPayload;
import com.quarano.vega.utils.DateUtils;
import com.quarano.vega.utils.ImageUtils;
import com.quarano.vega.utils.logging.Log;

import rx.Observer;
import rx.Subscription;

public class ImageMessageViewHolder extends com.quarano.vega.chat.history.ImageAbstractViewHolder {
    /**
     * Both services are set in bind, so every listener and callback that uses them expects bind to
     * have run first.
     */
    private DownloadService downloadService;
    private MessengerService messengerService;
    /**
     * One subscription per holder to the service's shared status stream; null or unsubscribed
     * means a fresh one is needed on the next bind.
     */
    private Subscription downloadStatusSubscription;
    private TextView mVideoDuration;

    public ImageMessageViewHolder(View itemView, String currentUserJid, ChatEntry chatEntry) {
        super(itemView, currentUserJid, chatEntry);

        // The button is hidden at once so a second tap cannot queue another retry.
        // forceMessageDownload runs off the main thread, and the entry it returns replaces the
        // field before the rebind on the main thread, if the holder still shows that message.
        retryDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retryDownloadButton.setVisibility(View.GONE);
                // execute() runs on AsyncTask's default serial executor, so this retry queues
                // behind other tasks that use it.
                new AsyncTask<Void, Void, Void>() {
                    private final MessageEntry original = messageEntry;
                    private MessageEntry updated;

                    @Override
                    protected Void doInBackground(Void... params) {
                        updated = downloadService.forceMessageDownload(original);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        if (messageEntry.getId() == original.getId()) {
                            messageEntry = updated;
                            bindMessage(messageEntry);
                        }
                    }
                }.execute();
            }
        });
        // The button is hidden before the service call so it cannot be pressed twice; a later
        // status update brings it back if the transfer is still running.
        cancelLoading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelLoading.setVisibility(View.GONE);
                downloadService.cancelLoading(messageEntry);
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessageContent();
            }
        });
        imageView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            }
        });

        // The code allows a layout without play_media, where findViewById returns null, hence this
        // check and the one in setPlayMediaVisibility.
        if (playMediaButton != null) {
            playMediaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMessageContent();
                }
            });
        }

        // Unlike playMediaButton, this view is used without a null check in bindMessage, so every
        // layout given to this holder needs video_length.
        mVideoDuration = (TextView) itemView.findViewById(R.id.video_length);
    }

    /**
     * Three outcomes: a revealed image opens the preview, an unrevealed image sent by the current
     * user asks the server to reveal it, and a video opens the video preview. Any other payload,
     * or an image neither revealed nor sent by this user, does nothing.
     */
    private void showMessageContent() {
        MessagePayload messagePayload = messageEntry.getOrParseMessagePayload();
        if (messagePayload instanceof ImagePayload) {
            if (((ImagePayload) messagePayload).isImageRevealed(messageEntry)) {
                Uri uri = ImagePayload.extractInternalUri(messageEntry, itemView.getContext());
                // Without a local file there is nothing to preview, so the tap is ignored.
                if (uri == null) {
                    return;
                }
                Intent intent = ChatActivityUtils.createImagePreviewIntent(imageView.getContext(),
                        uri, chatEntry);
                // The flag lets startActivity work when the view's context is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                imageView.getContext().startActivity(intent);
            } else if (messageEntry.isSentByUser(currentUserJid)) {
                // The reveal request runs on the thread pool so it does not wait behind serial
                // tasks; a failure is only logged and no rebind follows here.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        try {
                            messengerService.revealImageLevel(chatEntry.getBareJid(),
                                    messageEntry.getId());
                        } catch (Exception e) {
                            Log.e("ImageMessageViewHolder", e.getMessage(), e);
                        }
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else if (messagePayload instanceof VideoPayload) {
            Intent intent = ChatActivityUtils.createVideoPreviewIntent(imageView.getContext(),
                    messageEntry, chatEntry);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            imageView.getContext().startActivity(intent);
        }
    }

    /**
     * The fields are set before super.bind and bindMessage because both the listeners and
     * bindMessage read messageEntry and downloadService.
     */
    public void bind(BaseCommonMessageAdapter mMessageAdapter, final Context context, MessageEntry messageEntry,
                     DownloadService downloadService, MessengerService messengerService, int position) {

        this.messageEntry = messageEntry;
        this.downloadService = downloadService;
        this.messengerService = messengerService;

        super.bind(mMessageAdapter, context, messageEntry, position);
        bindMessage(messageEntry);
    }

    /**
     * The order matters: the subscription is made before the status is drawn, so updates that
     * arrive after the stored status are still shown.
     */
    private void bindMessage(MessageEntry messageEntry) { // called when binding and when download is retried
        ensureDownloadStatusSubscription();
        ImageUtils.showImageRes(messageEntry, imageView, true);
        updateDownloadStatus(messageEntry.getDownloadStatus());

        MessagePayload messagePayload = messageEntry.getOrParseMessagePayload();
        if (messagePayload instanceof ImagePayload) {
            // Visibility is only changed when it differs, so the view is not touched needlessly on
            // every bind.
            if (mVideoDuration.getVisibility() == View.VISIBLE) {
                mVideoDuration.setVisibility(View.GONE);
            }
        } else if (messagePayload instanceof VideoPayload) {
            if (mVideoDuration.getVisibility() != View.VISIBLE) {
                mVideoDuration.setVisibility(View.VISIBLE);
            }

            // The duration is a string of seconds: "75" becomes 75000 ms for formatTime. A
            // non-numeric value is logged and the text left by the previously bound message stays.
            if (((VideoPayload) messagePayload).getDuration() != null) {
                try {
                    int duration = Integer.parseInt(((VideoPayload) messagePayload).getDuration());
                    mVideoDuration.setText(DateUtils.formatTime(duration * 1000));
                } catch (Exception e) {
                    Log.e("ImageMessageViewHolder", e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Only payloads with a media file are watched; for others the method returns and leaves any
     * existing subscription as it is. While the status is unfinished, one subscription is kept and
     * startDownloadStatusWatching is called on every bind; a finished or null status drops the
     * subscription.
     */
    private void ensureDownloadStatusSubscription() {
        MessagePayload payload = messageEntry.getOrParseMessagePayload();
        if (!(payload instanceof HasMediaFile)) {
            return;
        }
        MediaDownloadStatus status = messageEntry.getDownloadStatus();
        if (status != null && !status.isFinished()) {
            if (downloadStatusSubscription == null ||
                    downloadStatusSubscription.isUnsubscribed()) {
                downloadStatusSubscription = downloadService.getDownloadStatusSubscription().subscribe(new Observer<MediaDownloadStatus>() {
                    @Override
                    public void onCompleted() {
                        Log.d("ImageMessageViewHolder", "downloadStatusSubscription.onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("ImageMessageViewHolder", e.getMessage(), e);
                    }

                    @Override
                    public void onNext(MediaDownloadStatus mediaDownloadStatus) {
                        // The stream is shared by all messages, so events are filtered by id
                        // against the entry bound now; after a rebind only the new message's
                        // events reach the widgets.
                        if (mediaDownloadStatus.getMessageEntry() == null) {
                            return;
                        }
                        if (mediaDownloadStatus.getMessageEntry().getId() != messageEntry.getId()) {
                            return;
                        }
                        updateDownloadStatus(mediaDownloadStatus);
                    }
                });
            }
            downloadService.startDownloadStatusWatching(messageEntry);
        } else if (downloadStatusSubscription != null) {
            downloadStatusSubscription.unsubscribe();
            downloadStatusSubscription = null;
        }
    }

    /**
     * The override keeps the parent from setting any bubble background on image rows.
     */
    @Override
    protected void setMessageWidgetBackground(int resId) {
        // do nothing, no message bubble background for image messages

    }

    /**
     * Null status hides everything; a finished status hides the loaders and shows play only for
     * videos; otherwise a transfer is running, shown as a spinner or, when sizes are known, a
     * donut, and an error then overrides that with the retry button.
     */
    private void updateDownloadStatus(MediaDownloadStatus status) {
        if (status == null) {
            progressBar.setVisibility(View.GONE);
            cancelLoading.setVisibility(View.GONE);
            donutProgress.setVisibility(View.GONE);
            retryDownloadButton.setVisibility(View.GONE);
            setPlayMediaVisibility(View.GONE);
            downloadProgressDetailed.setVisibility(View.GONE);
            errorNote.setVisibility(View.GONE);
            return;
        }
        if (status.isFinished()) { // hide all loaders
            progressBar.setVisibility(View.GONE);
            cancelLoading.setVisibility(View.GONE);
            donutProgress.setVisibility(View.GONE);
            retryDownloadButton.setVisibility(View.GONE);
            downloadProgressDetailed.setVisibility(View.GONE);
            errorNote.setVisibility(View.GONE);

            boolean videoPayload = messageEntry.getOrParseMessagePayload() instanceof VideoPayload;
            if (videoPayload) {
                setPlayMediaVisibility(View.VISIBLE);
            } else {
                setPlayMediaVisibility(View.GONE);
            }
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        cancelLoading.setVisibility(View.VISIBLE);
        donutProgress.setVisibility(View.GONE);
        retryDownloadButton.setVisibility(View.GONE);
        setPlayMediaVisibility(View.GONE);
        errorNote.setVisibility(View.GONE);

        // With a null progress type the detailed text keeps whatever visibility it had before.
        if (status.getProgressType() != null) {
            downloadProgressDetailed.setVisibility(View.VISIBLE);
        }
        if (status.getTotal() == null || status.getProcessed() == null) {
            progressBar.setVisibility(View.VISIBLE);
            donutProgress.setVisibility(View.GONE);
            cancelLoading.setVisibility(View.VISIBLE);
        } else {
            // A donut needs a positive total: total 2,000,000 and processed 500,000 gives max
            // 2000000 and progress 500000, a quarter filled. intValue keeps only 32 bits, so a
            // total above Integer.MAX_VALUE wraps.
            if (status.getTotal() > 0 && status.getProcessed() >= 0) {
                donutProgress.setVisibility(View.VISIBLE);
                cancelLoading.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                donutProgress.setMax(status.getTotal().intValue());
                donutProgress.setProgress((float) status.getProcessed());
            } else {
                progressBar.setVisibility(View.VISIBLE);
                cancelLoading.setVisibility(View.VISIBLE);
                donutProgress.setVisibility(View.GONE);
            }
            errorNote.setVisibility(View.GONE);
        }
        // This runs after the progress branches so an error wins over them; any non-null error
        // type shows the same file-too-big note.
        if (status.isError()) {
            progressBar.setVisibility(View.GONE);
            cancelLoading.setVisibility(View.GONE);
            donutProgress.setVisibility(View.GONE);
            setPlayMediaVisibility(View.GONE);
            downloadProgressDetailed.setVisibility(View.GONE);
            retryDownloadButton.setVisibility(View.VISIBLE);
            if (status.getErrorType() != null) {
                errorNote.setText(R.string.file_too_big_for_upload);
                errorNote.setVisibility(View.VISIBLE);
            } else {
                errorNote.setVisibility(View.GONE);
            }
        }
        // For uploads and downloads with both byte counts the text reads like "1.2 MB / 4.5 MB";
        // otherwise it shows the label tied to the progress type.
        if (downloadProgressDetailed.getVisibility() == View.VISIBLE &&
                status.getProgressType() != null) {
            if (status.getProgressType() == MediaDownloadStatus.ProgressType.UPLOAD ||
                    status.getProgressType() == MediaDownloadStatus.ProgressType.DOWNLOAD) {
                if (status.getProgressTotal() != null && status.getProgressProcessed() != null) {
                    String progress = Formatter.formatFileSize(
                            imageView.getContext(), status.getProgressProcessed()) +
                            " / " +
                            Formatter.formatFileSize(
                                    imageView.getContext(), status.getProgressTotal());
                    downloadProgressDetailed.setText(progress);
                } else {
                    downloadProgressDetailed.setText(imageView.getContext().
                            getString(status.getProgressType().getStringId()));
                }
            } else {
                downloadProgressDetailed.setText(imageView.getContext().
                        getString(status.getProgressType().getStringId()));
            }
        }
    }

    private void setPlayMediaVisibility(int visibility) {
        if (playMediaButton != null) {
            playMediaButton.setVisibility(visibility);
        }
    }

    /**
     * A later bind subscribes again through ensureDownloadStatusSubscription; bind must have run
     * before this, since downloadService is used here.
     */
    public void onViewDetachedFromWindow() {
        downloadService.stopMessageDownloadStatusWatching(messageEntry);
        if (downloadStatusSubscription != null) {
            downloadStatusSubscription.unsubscribe();
            downloadStatusSubscription = null;
        }
    }
}
