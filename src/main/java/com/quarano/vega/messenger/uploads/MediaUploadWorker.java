/*
 * Base for the media upload steps: doWork binds VegaService, waits for the binding and loads the
 * message named by the MESSAGE_ID input. It checks that the message is still in NEW_PACKING with a
 * non-error status before calling the subclass's doInternal. While bound, it subscribes to the
 * download service's job cancellation subject and sets workCancelled when the cancelled message
 * has the same id, which subclasses read in their progress callbacks. finish releases the service,
 * drops the subscription and unbinds; it runs after every doWork and again from onStopped, and
 * does nothing once mConnection is null.
 */
package com.quarano.vega.messenger.uploads;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.work.Data;
import androidx.work.Worker;

import com.quarano.vega.VegaService;
import com.quarano.vega.db.model.MediaDownloadStatus;
import com.quarano.vega.db.model.MessageDeliveryStatusEnum;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.service.VegaServiceCapturer;
import com.quarano.vega.utils.logging.Log;

import java.lang.ref.WeakReference;

import rx.Observer;
import rx.Subscription;

public abstract class MediaUploadWorker extends Worker implements VegaServiceCapturer {
    public static final String TAG = "MediaUploadWorker";
    public static final String MESSAGE_ID = "messageId";
    public static final String MEDIA_PATH = "mediaPath";
    /**
     * Cleared both in finish and in onServiceDisconnected.
     */
    private Subscription cancellationSubscription;
    protected MessageEntry messageEntry;
    /**
     * Written from the subscription callback and read by subclass progress listeners on the worker
     * thread.
     */
    protected boolean workCancelled = false;
    /**
     * Starts empty; get() returning null means the service is not yet bound or was already
     * released.
     */
    protected WeakReference<VegaService> vegaService = new WeakReference<>(null);

    @Override
    public Result doWork() {
        Log.d(TAG, "Starting work " + this.getClass().getName());
        Intent intent = new Intent(getApplicationContext(), VegaService.class);
        // Binding is asynchronous: the service arrives later in onServiceConnected, hence the
        // polling loop.
        getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        try {
            // Polls every 50 ms until the service is bound, the work is stopped, or
            // onServiceDisconnected or finish has cleared the connection; an interrupt while
            // sleeping ends the work as RETRY.
            while (mConnection != null && vegaService.get() == null && !isStopped()) {
                Thread.sleep(50);
            }

            // A stop or disconnect before binding leaves the reference empty, and that case is
            // retried rather than failed.
            if (vegaService.get() == null) {
                // The service could not be bound
                return Result.RETRY;
            }
            // A missing id input yields -1 as the lookup key.
            messageEntry = vegaService.get().getMessengerService().getMessageById(getInputData().getLong(MESSAGE_ID, -1));
            if (messageEntry == null) {
                Log.e(TAG, "Message " + getInputData().getLong(MESSAGE_ID, -1) + " not found. Cancelling the job ");
                return Result.FAILURE;
            }

            // Only messages still being packed are processed; in any other state the work ends
            // without touching the message.
            if (messageEntry.getDeliveryStatus() != MessageDeliveryStatusEnum.NEW_PACKING) {
                Log.w(TAG, "Message has a wrong status " + messageEntry.getDeliveryStatus() + " " + messageEntry + " . Cancelling the task");
                return Result.FAILURE;
            }

            MediaDownloadStatus uploadStatus = messageEntry.getDownloadStatus();
            // A missing status is treated the same as an error.
            if (uploadStatus == null || uploadStatus.isError()) {
                // Some error already occurred at this step, no more attempts should be done to this task
                return Result.FAILURE;
            }

            // The status keeps a link to the loaded entry before subclasses post updates from it.
            uploadStatus.setMessageEntry(messageEntry);

            Result result = doInternal();
            // Output data is set whatever result doInternal returns.
            setOutputData(outputDataBuilder.build());
            return result;
        } catch (InterruptedException e) {
            setOutputData(outputDataBuilder.build());
            return Result.RETRY;
        } finally {
            // Runs after every outcome, so the binding and subscription do not outlive doWork.
            finish();
        }
    }

    /**
     * Both fields are nulled after use, so a second call, for example from onStopped after
     * doWork's own call, does nothing.
     */
    protected void finish() {
        if (cancellationSubscription != null) {
            cancellationSubscription.unsubscribe();
            cancellationSubscription = null;
        }
        if (mConnection != null) {
            if (vegaService.get() != null) {
                // release undoes the capture made in onServiceConnected.
                vegaService.get().release(this);
                vegaService = new WeakReference<>(null);
            }
            getApplicationContext().unbindService(mConnection);
            mConnection = null;
        }
    }

    @Override
    public void onStopped(boolean cancelled) {
        super.onStopped(cancelled);
        finish();
    }

    protected abstract Result doInternal();

    /**
     * As soon as the binding succeeds, this captures the service for the worker and subscribes to
     * job cancellations.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to VegaService, cast the IBinder and get the VegaService instance
            VegaService.Binder binder = (VegaService.Binder) service;
            VegaService vegaServiceRef = binder.getService();
            vegaService = new WeakReference<>(vegaServiceRef);
            vegaServiceRef.capture(MediaUploadWorker.this);
            cancellationSubscription = vegaServiceRef.getDownloadService().getJobCancellationSubject().subscribe(new Observer<MessageEntry>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                @Override
                public void onNext(MessageEntry messageEntry) {
                    // Only a cancellation for this worker's message sets the flag; the work itself
                    // stops at the subclass's next progress callback.
                    if (messageEntry.getId() == MediaUploadWorker.this.messageEntry.getId()) {
                        workCancelled = true;
                    }
                }
            });

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // On a disconnect the worker drops its reference and subscription; nulling mConnection
            // makes the polling loop and finish skip their connection steps.
            if (vegaService.get() != null) {
                vegaService.get().release(MediaUploadWorker.this);
            }

            vegaService = new WeakReference<>(null);
            mConnection = null;
            if (cancellationSubscription != null) {
                cancellationSubscription.unsubscribe();
                cancellationSubscription = null;
            }
        }

    };

    /**
     * Works on a freshly loaded copy of the message, so the error state is saved onto the stored
     * version; it only logs and returns if the service or the message is gone.
     */
    protected void onUploadError(MessageEntry messageEntry) {
        VegaService service = vegaService.get();
        if (service == null) {
            Log.e(TAG, "VegaService already destroyed. Cannot update message status " + messageEntry);
            return;
        }
        MessageEntry storedEntry = service.getMessengerService().getMessageById(messageEntry.getId());
        if (storedEntry == null) {
            Log.e(TAG, "Message " + messageEntry.getId() + " not found. Cannot update message status");
            return;
        }
        MediaDownloadStatus mediaUploadStatus = storedEntry.getDownloadStatus();
        mediaUploadStatus.onError();

        storedEntry.setDownloadStatus(mediaUploadStatus);
        storedEntry.setDeliveryStatus(MessageDeliveryStatusEnum.ERROR);
        vegaService.get().getMessengerService().saveOrUpdateMessage(storedEntry);
        vegaService.get().getMessengerService().messageChanged(storedEntry);
    }

    /**
     * Progress posted after the service is released is dropped.
     */
    protected void postStatusUpdate(MessageEntry messageEntry, MediaDownloadStatus status) {
        if (vegaService.get() == null) {
            return;
        }
        status.setMessageEntry(messageEntry);
        vegaService.get().getDownloadService().postStatusUpdate(status);
    }

    protected Data.Builder outputDataBuilder = new Data.Builder();
}
