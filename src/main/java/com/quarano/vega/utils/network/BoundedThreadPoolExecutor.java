package com.quarano.vega.utils.network;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool that holds at most bound tasks, running and waiting together. executeBlocking waits
 * for a free place instead of rejecting, so a fast producer is slowed down to the pool's pace.
 */
public class BoundedThreadPoolExecutor extends ThreadPoolExecutor {
    private final Semaphore semaphore;

    public BoundedThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                     int bound, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, new LinkedBlockingQueue<Runnable>(), threadFactory);
        semaphore = new Semaphore(bound);
    }

    /**
     * Blocks while bound tasks are pending. The place is given back when the task ends, whether it
     * completes or throws.
     */
    public void executeBlocking(final Runnable command) throws InterruptedException {
        semaphore.acquire();
        try {
            execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        command.run();
                    } finally {
                        semaphore.release();
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            semaphore.release();
            throw e;
        }
    }
}
