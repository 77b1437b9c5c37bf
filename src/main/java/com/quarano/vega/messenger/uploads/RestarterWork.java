/*
 * Re-enqueues media uploads whose work chain never started. doWork binds to VegaService, waits
 * until the binder delivers the service, then checks every message in NEW_PACKING status against
 * the unique work chain named by UploadsHelper.createJobTag. A chain whose steps are all ENQUEUED
 * or BLOCKED, or that has no entries, is cancelled and rebuilt through UploadsHelper.startUpload.
 * finish releases the binding and clears both fields; it runs after doWork on every exit and again
 * from onStopped.
 */
package com.quarano.vega.messenger.uploads;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.work.State;
import androidx.work.WorkManager;
import androidx.work.WorkStatus;
import androidx.work.Worker;

import com.quarano.vega.VegaService;
import com.quarano.vega.db.model.MessageDeliveryStatusEnum;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.utils.logging.Log;

import java.lang.ref.WeakReference;
import java.util.List;

public class RestarterWork extends Worker {
    public static final String TAG = "RestarterWork";

    /**
     * Filled by onServiceConnected and reset to an empty reference on disconnect and in finish, so
     * get() returning null means no service is available.
     */
    protected WeakReference<VegaService> vegaService = new WeakReference<>(null);
    private ServiceConnection mConnection;

    /**
     * Unbind errors are only logged; the finally block clears both fields so a second call, from
     * onStopped after doWork has finished, skips the unbind.
     */
    protected void finish() {
        try {
            if (mConnection != null) {
                getApplicationContext().unbindService(mConnection);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            mConnection = null;
            vegaService = new WeakReference<>(null);
        }
    }

    @Override
    public void onStopped(boolean cancelled) {
        super.onStopped(cancelled);
        // Releases the binding when WorkManager stops the worker.
        finish();
    }

    @Override
    public Result doWork() {
        mConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder binder) {
                VegaService.Binder b = (VegaService.Binder) binder;
                VegaService vegaService1 = b.getService();
                vegaService = new WeakReference<>(vegaService1);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                vegaService = new WeakReference<>(null);
                // Clearing mConnection makes the wait loop in doWork exit early.
                mConnection = null;
            }
        };

        Intent intent = new Intent(getApplicationContext(), VegaService.class);
        getApplicationContext().bindService(intent, mConnection,
                Context.BIND_AUTO_CREATE);

        try {
            // Waits a fixed 3 s, then polls every 50 ms until the service arrives, the connection
            // drops or the worker is stopped.
            Thread.sleep(3000);
            while (mConnection != null && vegaService.get() == null && !isStopped()) {
                Thread.sleep(50);
            }

            // Reached with no service after a disconnect or stop, so the run is retried.
            if (vegaService.get() == null) {
                return Worker.Result.RETRY;
            }

            Log.d(TAG, "Doing RestarterWork");
            WorkManager workManager = WorkManager.getInstance();

            for (MessageEntry messageEntry : vegaService.get().getMessengerService().getMessagesByStatus(MessageDeliveryStatusEnum.NEW_PACKING, null)) {
                Log.d(TAG, "Checking " + messageEntry + " to restart upload");
                String jobTag = UploadsHelper.createJobTag(messageEntry);
                // Statuses of every request in the chain enqueued under this tag.
                List<WorkStatus> workStatuses = workManager.synchronous().getStatusesForUniqueWorkSync(jobTag);

                boolean canRestart = true;
                // Any state other than ENQUEUED or BLOCKED means a step has run or is running, so
                // the chain is left alone. An empty list leaves canRestart true.
                for (WorkStatus ws : workStatuses) {
                    if (ws.getState() != State.ENQUEUED && ws.getState() != State.BLOCKED) {
                        canRestart = false;
                        break;
                    }
                }

                if (canRestart) {
                    Log.i(TAG, "Job is pending for too long, restarting it " + messageEntry);
                    // Cancels the stale chain before startUpload enqueues a new one under the same
                    // name.
                    workManager.cancelUniqueWork(jobTag);
                    UploadsHelper.startUpload(getApplicationContext(), messageEntry);
                } else {
                    Log.d(TAG, "Job has already started its work");
                }
            }
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage(), e);
            return Worker.Result.FAILURE;
        } finally {
            // Unbinds on every exit, including RETRY and FAILURE.
            finish();
        }

        return Worker.Result.SUCCESS;
    }
}
