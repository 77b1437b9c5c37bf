// Stand-in for com.firebase.jobdispatcher.JobService (not served). As in the library, the
// dispatcher binds the service with an ACTION_EXECUTE intent; its binder runs onStartJob on a
// background thread, and when that returns false the job is done and the dispatcher unbinds.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class JobService extends Service {
    static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    private final Map<JobParameters, Runnable> running = new ConcurrentHashMap<>();

    /** A job that onStartJob left running is done. */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        Runnable done = running.remove(job);
        if (done != null) {
            done.run();
        }
    }

    /** What the dispatcher's connection is given: starts a job, and calls done when it has finished. */
    final class JobBinder extends android.os.Binder {
        void start(final JobParameters job, final Runnable done) {
            running.put(job, done);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!onStartJob(job)) {
                        jobFinished(job, false);
                    }
                }
            }, "JobService").start();
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return ACTION_EXECUTE.equals(intent.getAction()) ? new JobBinder() : null;
    }
}
