/*
 * Binds one audio message row in the chat history to a playback service shared across rows. bind
 * fills in the duration and download indicators. Tapping play or pause registers this holder's
 * listener with the service and toggles playback of its message, after which the service reports
 * playback, buffering and download changes back through that listener. Because views are reused
 * for other messages, callbacks that depend on playback first check that the service's current
 * message is the one bound here. A transparent touch mask feeds touches to the seek bar and
 * records whether a drag is in progress, which isFocused reports.
 */
package com.quarano.vega.chat.history;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.Build;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarano.vega.R;
import com.quarano.vega.adapter.BaseCommonMessageAdapter;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.MediaDownloadStatus;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.messenger.payloads.AudioPayload;
import com.quarano.vega.service.AudioMessagePlaybackService;
import com.quarano.vega.utils.DateUtils;
import com.quarano.vega.utils.logging.Log;
import com.github.lzyzsd.circleprogress.DonutProgress;

public class AudioMessageViewHolder extends CommonMessageViewHolder implements View.OnCreateContextMenuListener,
    SeekBar.OnSeekBarChangeListener {

    /**
     * The message bound last; null until bind runs.
     */
    private MessageEntry messageEntry;
    private AudioMessagePlaybackService mPlaybackService;
    private ImageView mBtnPlayPause;
    private TextView mRecordTime;
    private SeekBar mSeekBar;

    protected ProgressBar progressBar;
    protected ImageButton cancelLoading;
    protected DonutProgress donutProgress;
    protected View retryDownloadButton;
    private final TextView errorNote;

    /**
     * Passed to the service in initWithMessage; the service reports changes through it.
     */
    private AudioMessagePlaybackService.OnUiActionListener  mOnUiActionListener;

    private boolean mIsFocused;

    @SuppressLint("ClickableViewAccessibility")
    public AudioMessageViewHolder(View itemView, String currentUserJid, ChatEntry chatEntry, AudioMessagePlaybackService playbackService) {
        super(itemView, currentUserJid, chatEntry);
        mPlaybackService = playbackService;
        mBtnPlayPause = itemView.findViewById(R.id.btnPlayPause);
        mBtnPlayPause.setOnClickListener((view) -> {onBtnPlayPauseClick();});
        mSeekBar = itemView.findViewById(R.id.seekBar);
        // The seek bar stays disabled until the service reports the media ready for playback.
        mSeekBar.setEnabled(false);
        mRecordTime = itemView.findViewById(R.id.record_time);
        mSeekBar.setOnCreateContextMenuListener(this);
        mBtnPlayPause.setOnCreateContextMenuListener(this);
        progressBar = itemView.findViewById(R.id.progressBar);
        cancelLoading = itemView.findViewById(R.id.cancel_loading);
        donutProgress = itemView. findViewById(R.id.donutProgress);
        retryDownloadButton = itemView.findViewById(R.id.retryDownloadIcon);
        errorNote = itemView.findViewById(R.id.error_note);
        // Retry asks the service to download this message's media again; download progress then
        // arrives through the listener.
        retryDownloadButton.setOnClickListener(v -> {
            if (mPlaybackService != null)
                mPlaybackService.forceDownload(messageEntry);
        });
        // Hides the cancel icon right away, before the service reports the new state.
        cancelLoading.setOnClickListener((view) -> {
            cancelLoading.setVisibility(View.GONE);
            mPlaybackService.cancelDownload(messageEntry);
        });

        // Progress runs from 0 to 999. playbackProgressChanged values are applied on this scale,
        // and a user drag reports to the service on it too.
        mSeekBar.setMax(999);
        mSeekBar.setOnSeekBarChangeListener(this);
        if (mOnUiActionListener==null) {
            mOnUiActionListener = new AudioMessagePlaybackService.OnUiActionListener() {
                @Override
                public void downloadProgressChanged(MediaDownloadStatus downloadStatus) {
                    // Download updates are matched by message, so a row only reflects its own
                    // transfer.
                    if (messageEntry.equals(downloadStatus.getMessageEntry())) {
                        updateDownloadStatus(downloadStatus);
                    }
                }

                @Override
                public void playbackStatus(boolean isPlaying) {
                    // Playback callbacks touch the views only when the service is playing this
                    // holder's message, since the holder may have been rebound after registering.
                    if (mPlaybackService.getCurrentMessage().equals(messageEntry)) {
                        if (isPlaying) {
                            // From Lollipop on, the icon change is animated with play_to_pause;
                            // older versions switch to the static pause icon.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                final AnimatedVectorDrawable avd = (AnimatedVectorDrawable) mBtnPlayPause.getContext().getResources().getDrawable(R.drawable.play_to_pause, null);
                                mBtnPlayPause.setImageDrawable(avd);
                                avd.start();
                            } else {
                                mBtnPlayPause.setImageResource(R.drawable.ic_pause_btn);
                            }
                        } else {
                            showPlayButton();
                        }
                    }
                }

                @Override
                public void playbackProgressChanged(int progress, String formatedTime) {
                    if (mPlaybackService.getCurrentMessage().equals(messageEntry)) {
                        mSeekBar.setProgress(progress);
                        mRecordTime.setText(formatedTime);
                        // Every progress tick also forces the pause icon, so the button reads as
                        // playing while progress arrives.
                        mBtnPlayPause.setImageResource(R.drawable.ic_pause_btn);
                    }
                }

                @Override
                public void onBufferingUpdate(int percent) {
                    if (mPlaybackService.getCurrentMessage().equals(messageEntry)) {
                        mSeekBar.setSecondaryProgress(percent);
                    }
                }

                @Override
                public void readyForPlayback(boolean isReady) {
                    mSeekBar.setEnabled(isReady);
                }
            };
        }
        // Every touch on the mask is forwarded to the seek bar first. Down and move are consumed
        // and mark the row as focused. Any other action, such as up or cancel, clears the flag and
        // returns false, so the event is not consumed.
        itemView.findViewById(R.id.v_touch_mask).setOnTouchListener((View view, MotionEvent motionEvent) -> {
            mSeekBar.dispatchTouchEvent(motionEvent);
            switch (motionEvent.getAction()){
                case MotionEvent.ACTION_DOWN: // enable focusing in RV if ACTION_DOWN (Set focus state to ON)
                case MotionEvent.ACTION_MOVE:
                    mIsFocused = true;
                    return true;
            }
            mIsFocused = false; // set focus state to OFF
            return false;
        });

    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {

    }
    @Override
    public void bind(BaseCommonMessageAdapter adapter, Context context, MessageEntry messageEntry, int lcCount) {
        super.bind(adapter, context, messageEntry, lcCount);
        this.messageEntry = messageEntry;
        try{
            // Any failure here, such as a payload that is not audio or a duration that is not a
            // number, is only logged. The time text then keeps whatever the reused view showed
            // before.
            AudioPayload interlocutorTextPayload = (AudioPayload) messageEntry.getOrParseMessagePayload();
            // The duration is multiplied by 1000 before formatting, so a duration of 42 becomes
            // 42000.
            long duration = Long.valueOf(interlocutorTextPayload.getDuration())*1000;
            String recordTime = DateUtils.formatTime((int) duration);
            mRecordTime.setText(recordTime);
        } catch (Exception e){
            Log.e("AudioMessageViewHolder", e.getMessage(), e);
        }
        updateDownloadStatus(messageEntry.getDownloadStatus());
        // Each bind starts from zero progress and the play icon. Buffering and the enabled state
        // are reset only when there is no service or this message is not the one the service
        // holds.
        mSeekBar.setProgress(0);
        if (mPlaybackService == null || !messageEntry.equals(mPlaybackService.getCurrentMessage())) {
            mSeekBar.setEnabled(false);
            mSeekBar.setSecondaryProgress(0);
        }
        mBtnPlayPause.setImageResource(R.drawable.ic_play_btn);
    }

    /**
     * Picks the indicators for a transfer state. Null or finished hides them all. While in
     * progress, a known positive total and a non-negative processed count show the ring: total
     * 2000 and processed 500 fill a quarter. Otherwise an indeterminate spinner is shown. The
     * error check runs last and overrides the earlier choice, leaving only the retry button plus,
     * when an error type is set, the note.
     */
    private void updateDownloadStatus(MediaDownloadStatus downloadStatus) {
        if (downloadStatus==null){
            progressBar.setVisibility(View.GONE);
            cancelLoading.setVisibility(View.GONE);
            donutProgress.setVisibility(View.GONE);
            retryDownloadButton.setVisibility(View.GONE);
            errorNote.setVisibility(View.GONE);
            return;
        }
        if (downloadStatus.isFinished()) { // transfer is finished
            progressBar.setVisibility(View.GONE);
            cancelLoading.setVisibility(View.GONE);
            donutProgress.setVisibility(View.GONE);
            retryDownloadButton.setVisibility(View.GONE);
            errorNote.setVisibility(View.GONE);
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        cancelLoading.setVisibility(View.VISIBLE);
        donutProgress.setVisibility(View.GONE);
        retryDownloadButton.setVisibility(View.GONE);
        errorNote.setVisibility(View.GONE);
        if (downloadStatus.getTotal() != null && downloadStatus.getProcessed() != null) {
            if (downloadStatus.getTotal()>0 && downloadStatus.getProcessed()>=0) {
                donutProgress.setVisibility(View.VISIBLE);
                cancelLoading.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                donutProgress.setMax(downloadStatus.getTotal().intValue());
                donutProgress.setProgress(downloadStatus.getProcessed().floatValue());
            } else {
                progressBar.setVisibility(View.VISIBLE);
                cancelLoading.setVisibility(View.VISIBLE);
                donutProgress.setVisibility(View.GONE);
            }
            errorNote.setVisibility(View.GONE);
        } else { // size of the transferring file is unknown
            progressBar.setVisibility(View.VISIBLE);
            donutProgress.setVisibility(View.GONE);
            cancelLoading.setVisibility(View.VISIBLE);
            errorNote.setVisibility(View.GONE);
        }
        if (downloadStatus.isError()) { // there are some error on transferring media
            progressBar.setVisibility(View.GONE);
            cancelLoading.setVisibility(View.GONE);
            donutProgress.setVisibility(View.GONE);
            retryDownloadButton.setVisibility(View.VISIBLE);
            if (downloadStatus.getErrorType() != null){
                // Any non-null error type shows this same text.
                errorNote.setText(R.string.file_too_big_for_upload);
                errorNote.setVisibility(View.VISIBLE);
            } else {
                errorNote.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user reach the service. setProgress calls from playback callbacks also
        // trigger this method and must not cause a seek.
        if (fromUser){
            mPlaybackService.onManualProgressChanged(seekBar.getProgress(), messageEntry);

        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    private void onBtnPlayPauseClick(){
        // The listener is registered before toggling so the resulting state changes reach this
        // holder. Playback is toggled only when the message meta info holds a non-empty
        // mediaFilePath; otherwise a toast is shown.
        mPlaybackService.initWithMessage(messageEntry, mOnUiActionListener);
        if (messageEntry.getMetaInfo().containsKey("mediaFilePath") &&
                !((String) messageEntry.getMetaInfo().get("mediaFilePath")).isEmpty()) {
            mPlaybackService.togglePlay(messageEntry);
        } else {
            Toast.makeText(mBtnPlayPause.getContext(), "Media file is Empty", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The reverse of the pause animation in playbackStatus, again with a static icon before
     * Lollipop.
     */
    private void showPlayButton(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final AnimatedVectorDrawable avd = (AnimatedVectorDrawable) mBtnPlayPause.getContext().getResources().getDrawable(R.drawable.pause_to_play);
            mBtnPlayPause.setImageDrawable(avd);
            avd.start();
        } else {
            mBtnPlayPause.setImageResource(R.drawable.ic_play_btn);
        }
    }

    /**
     * True from a down or move on the touch mask until the next touch with any other action.
     */
    public boolean isFocused() {
        return mIsFocused;
    }
}
