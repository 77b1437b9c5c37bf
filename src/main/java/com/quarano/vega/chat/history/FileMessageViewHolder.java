/*
 * Shows a file attachment in the chat history with its name, size and live download state, and
 * opens the file on tap. Binding stores the message entry and DownloadService, then subscribes to
 * the service's download status stream. Only events whose entry id matches the bound message are
 * kept, and each one sets the visibility of the spinner, ring progress, cancel, retry and error
 * note. Retry runs a forced download in the background and rebinds with the returned entry, while
 * cancel asks the service to stop. onViewDetachedFromWindow ends status watching and drops the
 * subscription so that the next bind creates a fresh one.
 */
package com.quarano.vega.chat.history;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.Formatter;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarano.vega.R;
import com.quarano.vega.adapter.BaseCommonMessageAdapter;
import com.quarano.vega.chat.ChatActivity;
import com.quarano.vega.chat.ChatActivityUtils;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.MediaDownloadStatus;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.messenger.DownloadService;
import com.quarano.vega.messenger.payloads.FilePayload;
import com.quarano.vega.messenger.payloads.HasMediaFile;
import com.quarano.vega.utils.logging.Log;
import com.github.lzyzsd.circleprogress.DonutProgress;

import rx.Observer;
import rx.Subscription;

public class FileMessageViewHolder extends CommonMessageViewHolder implements View.OnClickListener {
    private final TextView mSize;
    private ImageView mIcon;
    private TextView mName;
    private FilePayload filePayload;
    /**
     * One subscription per holder. It survives rebinding to another message and is cleared only in
     * onViewDetachedFromWindow.
     */
    private Subscription downloadStatusSubscription;
    /**
     * Read at event time by the status observer, the retry and cancel handlers and onClick, so
     * they act on whichever message is currently bound.
     */
    private MessageEntry messageEntry;
    private DownloadService downloadService;
    private final TextView errorNote;
    protected ProgressBar progressBar;
    protected DonutProgress donutProgress;
    protected ImageButton cancelLoading;
    protected View retryDownloadButton;
    private final ChatActivity parentActivity;

    public FileMessageViewHolder(View itemView, String currentUserJid, ChatEntry chatEntry, ChatActivity parentActivity) {
        super(itemView, currentUserJid, chatEntry);
        this.parentActivity = parentActivity;
        mIcon = (ImageView) itemView.findViewById(R.id.icon);
        mName = (TextView) itemView.findViewById(R.id.file_name);
        mSize = (TextView) itemView.findViewById(R.id.file_size);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
        cancelLoading = (ImageButton) itemView.findViewById(R.id.cancel_loading);
        donutProgress = (DonutProgress) itemView.findViewById(R.id.donutProgress);
        retryDownloadButton = itemView.findViewById(R.id.retryDownloadIcon);
        errorNote = (TextView)itemView.findViewById(R.id.error_note);
        retryDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden at once so that a second tap cannot start another forced download while
                // this one runs.
                retryDownloadButton.setVisibility(View.GONE);

                // The forced download runs off the main thread. The returned entry replaces the
                // held one, and the views are rebound on the main thread in onPostExecute, only
                // while the holder still shows the same message.
                final MessageEntry requestedEntry = messageEntry;
                AsyncTask<Void, Void, MessageEntry> task = new AsyncTask<Void, Void, MessageEntry>() {
                    @Override
                    protected MessageEntry doInBackground(Void... voids) {
                        return downloadService.forceMessageDownload(requestedEntry);
                    }

                    @Override
                    protected void onPostExecute(MessageEntry newMessageEntry) {
                        super.onPostExecute(newMessageEntry);

                        if (retryDownloadButton == null) {
                            return;
                        }

                        if (messageEntry != requestedEntry) {
                            return;
                        }

                        messageEntry = newMessageEntry;
                        // The holder keeps no Context of its own, so the button's context is used
                        // to rebind.
                        bindMessage(retryDownloadButton.getContext(), messageEntry);
                    }
                };

                task.execute();
            }
        });
        cancelLoading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden right away, and the service is asked to cancel the download for the
                // currently bound entry.
                cancelLoading.setVisibility(View.GONE);
                downloadService.cancelLoading(messageEntry);
            }
        });
    }

    /**
     * An overload with an extra DownloadService, not an override of the four-argument bind; the
     * adapter must call this one, since every handler in the holder relies on the service and
     * entry stored here. Both fields are set before super.bind and bindMessage because the
     * subscription set-up reads them.
     */
    protected void bind(BaseCommonMessageAdapter adapter, Context context, MessageEntry messageEntry, int position, DownloadService downloadService) {
        this.messageEntry = messageEntry;
        this.downloadService = downloadService;
        super.bind(adapter, context, messageEntry, position);

        bindMessage(context, messageEntry);
    }

    private void bindMessage(Context context, MessageEntry messageEntry) {
        filePayload = (FilePayload) messageEntry.getOrParseMessagePayload();
        mName.setText(filePayload.getName());
        // The size is shown only when known and positive; null or 0 hides the field.
        if (filePayload.getSize() != null && filePayload.getSize() > 0) {
            mSize.setVisibility(View.VISIBLE);
            mSize.setText(Formatter.formatFileSize(context, filePayload.getSize()));
        } else {
            mSize.setVisibility(View.GONE);
        }

        if (mIcon != null) {
            mIcon.setOnClickListener(this);
        }
        mName.setOnClickListener(this);
        mMessageWidget.setOnClickListener(this);
        // Setting a listener that adds nothing replaces any listener these views held, so
        // long-pressing them builds no menu items from this holder.
        mName.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                //do nothing
            }
        });
        mMessageWidget.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                //do nothing
            }
        });

        // Subscribing first and then applying the status stored on the entry draws the current
        // state now, while later changes arrive through the observer.
        ensureDownloadStatusSubscription();

        updateDownloadStatus(messageEntry.getDownloadStatus());
    }

    private void ensureDownloadStatusSubscription() {
        // Payloads without a media file have nothing to download, so no subscription is made.
        if (!(messageEntry.getOrParseMessagePayload() instanceof HasMediaFile)) {
            return;
        }

        MediaDownloadStatus downloadStatus = messageEntry.getDownloadStatus();

        // A live subscription is reused across rebinds; only a missing or ended one is replaced.
        if (downloadStatusSubscription == null ||
                downloadStatusSubscription.isUnsubscribed()) {

            downloadStatusSubscription = downloadService.getDownloadStatusSubscription()
                    .subscribe(new Observer<MediaDownloadStatus>() {
                @Override
                public void onCompleted() {
                    Log.d("FileMessageViewHolder", "downloadStatusSubscription.onCompleted");
                }

                @Override
                public void onError(Throwable e) {
                    Log.e("FileMessageViewHolder", e.getMessage(), e);
                }

                @Override
                public void onNext(MediaDownloadStatus mediaDownloadStatus) {
                    // The stream carries events for all messages. Events without an entry, or for
                    // another message id, are dropped. The comparison uses the messageEntry field
                    // at event time, so a reused subscription follows the newly bound message.
                    if (mediaDownloadStatus.getMessageEntry() == null) {
                        return;
                    }

                    if (mediaDownloadStatus.getMessageEntry().getId() != messageEntry.getId()) {
                        return;
                    }

                    updateDownloadStatus(mediaDownloadStatus);
                }
            });

            // Watching is started only for a download that is still in progress, and only together
            // with a fresh subscription.
            if (downloadStatus == null || downloadStatus.isFinished()) {
                return;
            }

            downloadService.startDownloadStatusWatching(messageEntry);
        }
    }

    private void updateDownloadStatus(MediaDownloadStatus status) {
        // No status and a finished download both mean there is nothing to show, so the progress,
        // cancel, retry and error views are all hidden.
        if (status == null) {
            progressBar.setVisibility(View.GONE);
            cancelLoading.setVisibility(View.GONE);
            donutProgress.setVisibility(View.GONE);
            retryDownloadButton.setVisibility(View.GONE);
            errorNote.setVisibility(View.GONE);
            return;
        }

        if (status.isFinished()) {
            progressBar.setVisibility(View.GONE);
            cancelLoading.setVisibility(View.GONE);
            donutProgress.setVisibility(View.GONE);
            retryDownloadButton.setVisibility(View.GONE);
            errorNote.setVisibility(View.GONE);
            return;
        }

        // Default for a running download is an indeterminate spinner with cancel. The branches
        // below refine this, and an error overrides everything at the end.
        progressBar.setVisibility(View.VISIBLE);
        cancelLoading.setVisibility(View.VISIBLE);
        donutProgress.setVisibility(View.GONE);
        retryDownloadButton.setVisibility(View.GONE);
        errorNote.setVisibility(View.GONE);

        if (status.getTotal() != null && status.getProcessed() != null) {
            // A known size switches to the ring; for example, total 2048 and processed 512 set max
            // 2048 and progress 512, a quarter-full ring. A total of 0 or a negative processed
            // count keeps the spinner.
            if (status.getTotal() > 0 && status.getProcessed() >= 0) {
                donutProgress.setVisibility(View.VISIBLE);
                cancelLoading.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                // The total is narrowed to int for the ring's maximum.
                donutProgress.setMax(status.getTotal().intValue());
                donutProgress.setProgress(status.getProcessed().floatValue());
            } else {
                progressBar.setVisibility(View.VISIBLE);
                cancelLoading.setVisibility(View.VISIBLE);
                donutProgress.setVisibility(View.GONE);
            }

            errorNote.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            donutProgress.setVisibility(View.GONE);
            cancelLoading.setVisibility(View.VISIBLE);
            errorNote.setVisibility(View.GONE);
        }

        // Checked last so that it overrides the progress views set above, leaving only retry
        // visible.
        if (status.isError()) {
            progressBar.setVisibility(View.GONE);
            cancelLoading.setVisibility(View.GONE);
            donutProgress.setVisibility(View.GONE);
            retryDownloadButton.setVisibility(View.VISIBLE);

            // Any non-null error type shows the same too-big message; an error without a type
            // shows only the retry button.
            if (status.getErrorType() != null) {
                errorNote.setText(R.string.file_too_big_for_upload);
                errorNote.setVisibility(View.VISIBLE);
            } else {
                errorNote.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Must be called by the adapter when the view leaves the window. It stops status watching for
     * the bound entry and nulls the subscription so that the next bind subscribes again.
     */
    public void onViewDetachedFromWindow() {
        downloadService.stopMessageDownloadStatusWatching(messageEntry);

        if (downloadStatusSubscription != null) {
            downloadStatusSubscription.unsubscribe();
            downloadStatusSubscription = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Shared by the icon, name and bubble: the bound message entry is handed to
        // ChatActivityUtils.shareDocument together with the current user's JID.
        ChatActivityUtils.shareDocument(v.getContext(), messageEntry, currentUserJid);
    }
}
