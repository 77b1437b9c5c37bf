// Stand-in for com.firebase.jobdispatcher.GooglePlayDriver (not served). In-process scheduler: at
// the start of the job's execution window it binds the job's JobService with an ACTION_EXECUTE
// intent (from the main thread, as the library does) and unbinds when the job is done. Jobs live
// as long as the process.
package com.firebase.jobdispatcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Unlike the library's driver, which hands jobs to Google Play services, this one times them in
 * this process on one daemon thread, with pending timers kept by tag in a static map shared by
 * every driver.
 */
public final class GooglePlayDriver {
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "JobDispatcher");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static final Map<String, ScheduledFuture<?>> pending = new HashMap<>();

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    void schedule(final Job job) {
        synchronized (pending) {
            ScheduledFuture<?> scheduled = pending.get(job.getTag());
            if (scheduled != null && !scheduled.isDone()) {
                if (!job.replaceCurrent) {
                    return;
                }
                scheduled.cancel(false);
            }
            // The job starts exactly windowStart seconds after scheduling; the window's end and
            // any constraints play no part.
            pending.put(job.getTag(), timer.schedule(new Runnable() {
                @Override
                public void run() {
                    start(job);
                }
            }, job.trigger.windowStart, TimeUnit.SECONDS));
        }
    }

    private void start(final Job job) {
        final Intent intent = new Intent(context, job.service).setAction(JobService.ACTION_EXECUTE);
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                context.bindService(intent, new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        final ServiceConnection connection = this;
                        ((JobService.JobBinder) binder).start(job, new Runnable() {
                            @Override
                            public void run() {
                                main.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        context.unbindService(connection);
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
            }
        });
    }
}
