/*
 * Process-wide holder of the RxJava schedulers: getInstance lazily creates the single instance,
 * whose ui() scheduler posts each task to a Handler on the main Looper. computation() and io()
 * return RxJava's shared schedulers.
 */
package com.quarano.vega.utils.rx;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import rx.Scheduler;
import rx.schedulers.Schedulers;

/**
 * RxJava schedulers; ui() runs work on the main thread through its Looper.
 */
public class SchedulerProvider implements BaseSchedulerProvider {
    private static SchedulerProvider instance;

    private final Scheduler uiScheduler;

    private SchedulerProvider() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        uiScheduler = Schedulers.from(new Executor() {
            @Override
            public void execute(Runnable command) {
                // Posting queues the task even when the caller is already on the main thread, so
                // it waits its turn in the main message queue.
                mainHandler.post(command);
            }
        });
    }

    public static synchronized SchedulerProvider getInstance() {
        if (instance == null) {
            instance = new SchedulerProvider();
        }
        return instance;
    }

    @Override
    public Scheduler computation() {
        return Schedulers.computation();
    }

    @Override
    public Scheduler io() {
        return Schedulers.io();
    }

    @Override
    public Scheduler ui() {
        return uiScheduler;
    }
}
