/*
 * Base holder for chat rows that show a picture. The constructor looks up the image, spinner,
 * cancel, donut, retry, error, play and progress-text widgets from the row layout once, and
 * subclasses reuse them in their own bind methods. The messageEntry field is set by each subclass
 * when it binds, so it stays null until the first bind.
 */
package com.quarano.vega.chat.history;

import android.os.Build;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarano.vega.R;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.MessageEntry;
import com.github.lzyzsd.circleprogress.DonutProgress;

public abstract class ImageAbstractViewHolder extends CommonMessageViewHolder {
    protected ImageView imageView;
    protected ProgressBar progressBar;
    protected ImageButton cancelLoading;
    protected DonutProgress donutProgress;
    protected View retryDownloadButton;
    protected TextView errorNote;
    protected ImageView playMediaButton;
    protected TextView downloadProgressDetailed;
    protected MessageEntry messageEntry;

    public ImageAbstractViewHolder(View itemView, String currentUserJid, ChatEntry chatEntry) {
        super(itemView, currentUserJid, chatEntry);

        // setClipToOutline exists only from API 21 (Lollipop), so older devices skip it and the
        // widget's content is not clipped to its outline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mMessageWidget.setClipToOutline(true);
        }

        imageView = (ImageView) itemView.findViewById(R.id.imageView);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progressbar);
        cancelLoading = (ImageButton) itemView.findViewById(R.id.cancel_loading);
        donutProgress = (DonutProgress) itemView.findViewById(R.id.donutProgress);
        retryDownloadButton = itemView.findViewById(R.id.retryDownloadIcon);
        errorNote = (TextView) itemView.findViewById(R.id.error_note);
        playMediaButton = (ImageView) itemView.findViewById(R.id.play_media);
        downloadProgressDetailed = (TextView) itemView.findViewById(R.id.download_progress_detailed);
    }
}
