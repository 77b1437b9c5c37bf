/*
 * Runs scheduled-message jobs for Firebase JobDispatcher: when a job fires, it loads the message
 * whose id is in the job extras. Once that message no longer awaits its schedule, the service
 * reports the change and shows a notification for the message's chat. The service binds to
 * VegaService in onCreate and needs the bound service to handle a job, so a job that arrives
 * earlier is parked in pendingJob and replayed from onServiceConnected. Binding also captures this
 * service on VegaService, and onDestroy releases that capture and unbinds.
 */
package com.quarano.vega.messenger;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.quarano.vega.VegaService;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.service.VegaServiceCapturer;
import com.quarano.vega.utils.logging.Log;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import java.util.Date;

public class ScheduledMessageProcessorService extends JobService implements VegaServiceCapturer {

    public static final String TAG = "ScheduledMessageProcessorService";
    public static final String MESSAGE_ID = "messageId";

    private VegaService vegaService;
    /**
     * Holds at most one job that arrived before binding completed; a second early job overwrites
     * the first.
     */
    private JobParameters pendingJob;

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            VegaService.Binder b = (VegaService.Binder) binder;
            ScheduledMessageProcessorService.this.vegaService = b.getService();
            // Capture happens before the parked job is replayed below.
            ScheduledMessageProcessorService.this.vegaService.capture(ScheduledMessageProcessorService.this);
            JobParameters job = ScheduledMessageProcessorService.this.pendingJob;
            if (job != null) {
                ScheduledMessageProcessorService.this.pendingJob = null;
                // Replay goes through onStartJob; if that returns false the job is finished here,
                // because the dispatcher was told true when the job was parked and still waits for
                // jobFinished.
                if (!ScheduledMessageProcessorService.this.onStartJob(job)) {
                    ScheduledMessageProcessorService.this.jobFinished(job, false);
                }
            }
        }
        public void onServiceDisconnected(ComponentName className) {
            // Jobs starting after this point are parked again until the service reconnects.
            ScheduledMessageProcessorService.this.vegaService = null;
        }
    };

    public static String createJobTag(MessageEntry scheduledMessage) {
        // A message with id 42 gives the tag scheduled_message_job_42.
        return "scheduled_message_job_"+scheduledMessage.getId();
    }

    public VegaService waitForVegaService() {
        // Polls every 100 ms; the counter is checked from 30 down to -1, so the wait gives up with
        // null after 32 sleeps, about 3.2 seconds.
        int i = 30;
        while (this.vegaService == null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt is only logged, and the loop keeps polling.
                Log.d("VegaActivity", e.getMessage(), e);
            }
            if (i < 0) {
                return null;
            }
            i--;
        }
        return vegaService;
    }


    /**
     * @return False if the work has finished or if no work will be done (the job should be
     * immediately terminated). If there is more work to be done, return true.
     */
    @Override
    public boolean onStartJob(JobParameters job) {
        Log.d(TAG, "onStartJob "+job.getTag());
        // With no bound service the job is parked and true is returned, keeping it open until
        // onServiceConnected replays it.
        if (this.vegaService == null) {
            pendingJob = job;
            return true;
        }
        // vegaService is already set at this point, so the wait returns at once.
        waitForVegaService();
        if (this.vegaService == null) return false;
        MessengerService messengerService = vegaService.getMessengerService();
        MessageEntry scheduledMessage = messengerService.getMessageById(job.getExtras().getLong(MESSAGE_ID));
        // An id with no stored message ends the job with false.
        if (scheduledMessage == null) {
            return false;
        }
        // do not reschedule job, if message not have status of `schedule awaiting`
        if (!scheduledMessage.isScheduleAwaitingMessage(new Date(), vegaService.getCurrentUserJid())) {
            // The message no longer awaits its schedule as of now for the current user's JID, so
            // listeners are told of the change, the chat gets a notification, and false closes the
            // job.
            messengerService.messageChanged(scheduledMessage);
            ChatEntry chat = vegaService.getMessengerService().getChat(scheduledMessage.getChatId());
            vegaService.getMessengerService().showNotification(getApplicationContext(), chat, true);
            return false;
        }
        // The message is still awaiting its schedule, so true leaves the job running.
        return true;
    }

    /**
     * Called when the scheduling engine interrupts the running job.
     *
     * @return {@code false}, so the job is never rescheduled.
     */
    @Override
    public boolean onStopJob(JobParameters job) {
        Log.d(TAG, "onStopJob"+job.getTag());
        // Drops any parked job so a later bind does not replay a job the dispatcher has already
        // stopped.
        pendingJob = null;
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Intent intent = new Intent(this, VegaService.class);
        // BIND_AUTO_CREATE starts VegaService if it is not running; the connection callback later
        // fills vegaService.
        bindService(intent, mConnection, BIND_AUTO_CREATE);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.vegaService != null) {
            // Undoes the capture made in onServiceConnected before unbinding.
            this.vegaService.release(this);
        }
        if (mConnection != null) {
            unbindService(mConnection);
        }
    }

}
