// Stand-in for androidx.work.WorkManager of WorkManager 1.0.0-alpha (only other versions are
// served). A small in-process scheduler: works run on a background executor once their network
// constraint is met, chains run in order passing output data on as input, RETRY runs the work again
// after an exponential backoff (30 s doubled each attempt, at most 5 h), and unique work names are
// kept with their statuses. Nothing is persisted: enqueued work ends with the process.
// The Application must call WorkManager.initialize(Context) in onCreate before getInstance().
package androidx.work;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class WorkManager {
    private static final String TAG = "WorkManager";
    private static final long BACKOFF_MS = 30000L;
    private static final long MAX_BACKOFF_MS = 5 * 60 * 60 * 1000L;
    /**
     * A work whose network is missing is checked again every 10 s here, whereas the library starts
     * it when its constraint trackers report the network.
     */
    private static final long CONSTRAINT_CHECK_MS = 10000L;

    private static WorkManager instance;

    private final Context context;
    private final ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(4, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "WorkManager");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Map<String, List<Work>> uniqueWork = new HashMap<>();

    /**
     * One enqueued request: its state and the step of the chain that follows it.
     */
    private static final class Work {
        final OneTimeWorkRequest request;
        State state;
        Data input;
        Data output;
        int runAttemptCount;
        Worker worker;
        ScheduledFuture<?> future;
        List<Work> step;
        List<Work> next;

        Work(OneTimeWorkRequest request, State state) {
            this.request = request;
            this.state = state;
        }
    }

    private WorkManager(Context context) {
        this.context = context;
    }

    /**
     * Stand-in hook: gives WorkManager the application context its workers get.
     */
    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new WorkManager(context.getApplicationContext());
        }
    }

    public static synchronized WorkManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("WorkManager is not initialized: call WorkManager.initialize(Context) first");
        }
        return instance;
    }

    public WorkContinuation beginUniqueWork(String uniqueWorkName, ExistingWorkPolicy existingWorkPolicy, OneTimeWorkRequest... work) {
        List<List<OneTimeWorkRequest>> steps = new ArrayList<>();
        steps.add(Arrays.asList(work));
        return new WorkContinuation(this, uniqueWorkName, steps);
    }

    public void cancelUniqueWork(String uniqueWorkName) {
        List<Worker> running = new ArrayList<>();
        synchronized (this) {
            List<Work> works = uniqueWork.get(uniqueWorkName);
            if (works != null) {
                for (Work work : works) {
                    if (work.state == State.RUNNING) {
                        running.add(work.worker);
                    }
                    if (work.state == State.ENQUEUED || work.state == State.BLOCKED || work.state == State.RUNNING) {
                        work.state = State.CANCELLED;
                        if (work.future != null) {
                            work.future.cancel(false);
                        }
                    }
                }
            }
        }
        for (Worker worker : running) {
            worker.stop();
        }
    }

    public SynchronousWorkManager synchronous() {
        return new SynchronousWorkManager();
    }

    /**
     * REPLACE: the works under the name are cancelled and the new chain takes their place.
     */
    void enqueue(String uniqueWorkName, List<List<OneTimeWorkRequest>> steps) {
        cancelUniqueWork(uniqueWorkName);
        List<Work> first = null;
        synchronized (this) {
            List<Work> all = new ArrayList<>();
            List<Work> previous = null;
            for (List<OneTimeWorkRequest> requests : steps) {
                List<Work> step = new ArrayList<>();
                for (OneTimeWorkRequest request : requests) {
                    Work work = new Work(request, previous == null ? State.ENQUEUED : State.BLOCKED);
                    work.step = step;
                    step.add(work);
                    all.add(work);
                }
                if (previous == null) {
                    first = step;
                } else {
                    for (Work work : previous) {
                        work.next = step;
                    }
                }
                previous = step;
            }
            uniqueWork.put(uniqueWorkName, all);
            for (Work work : first) {
                work.input = work.request.inputData;
                schedule(work, 0);
            }
        }
    }

    private void schedule(final Work work, long delayMs) {
        work.future = executor.schedule(new Runnable() {
            @Override
            public void run() {
                runWork(work);
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    private void runWork(Work work) {
        Worker worker;
        synchronized (this) {
            if (work.state != State.ENQUEUED) {
                return;
            }
            if (!constraintsMet(work.request.constraints)) {
                schedule(work, CONSTRAINT_CHECK_MS);
                return;
            }
            try {
                worker = work.request.workerClass.getDeclaredConstructor().newInstance();
                worker.context = context;
                worker.inputData = work.input;
                work.worker = worker;
                work.state = State.RUNNING;
            } catch (Exception e) {
                Log.e(TAG, "Cannot create " + work.request.workerClass.getName(), e);
                fail(work);
                worker = null;
            }
        }
        if (worker == null) {
            return;
        }

        Worker.Result result;
        try {
            result = worker.doWork();
        } catch (Throwable t) {
            Log.e(TAG, "Work " + work.request.workerClass.getName() + " failed", t);
            result = Worker.Result.FAILURE;
        }

        synchronized (this) {
            work.worker = null;
            // Cancelled or replaced meanwhile: the result no longer counts.
            if (work.state != State.RUNNING) {
                return;
            }
            if (result == Worker.Result.RETRY) {
                work.state = State.ENQUEUED;
                work.runAttemptCount++;
                schedule(work, Math.min(BACKOFF_MS << Math.min(work.runAttemptCount - 1, 20), MAX_BACKOFF_MS));
            } else if (result == Worker.Result.SUCCESS) {
                work.state = State.SUCCEEDED;
                work.output = worker.outputData;
                startNextStep(work);
            } else {
                fail(work);
            }
        }
    }

    /**
     * Once every work of the step has succeeded the next step starts, each work with its own input
     * overwritten by the outputs of the step before.
     */
    private void startNextStep(Work work) {
        if (work.next == null) {
            return;
        }
        Data.Builder merged = new Data.Builder();
        for (Work done : work.step) {
            if (done.state != State.SUCCEEDED) {
                return;
            }
            merged.putAll(done.output);
        }
        Data outputs = merged.build();
        for (Work next : work.next) {
            next.input = new Data.Builder().putAll(next.request.inputData).putAll(outputs).build();
            next.state = State.ENQUEUED;
            schedule(next, 0);
        }
    }

    /**
     * A failed work fails the rest of its chain.
     */
    private void fail(Work work) {
        work.state = State.FAILED;
        for (List<Work> step = work.next; step != null && !step.isEmpty(); step = step.get(0).next) {
            for (Work blocked : step) {
                blocked.state = State.FAILED;
            }
        }
    }

    private boolean constraintsMet(Constraints constraints) {
        if (constraints.requiredNetworkType == NetworkType.NOT_REQUIRED) {
            return true;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected()
                && (constraints.requiredNetworkType != NetworkType.NOT_ROAMING || !networkInfo.isRoaming());
    }

    private synchronized List<WorkStatus> statuses(String uniqueWorkName) {
        List<WorkStatus> statuses = new ArrayList<>();
        List<Work> works = uniqueWork.get(uniqueWorkName);
        if (works != null) {
            for (Work work : works) {
                // Each status carries only the state here, whereas the library's WorkStatus also
                // holds the id, output data and tags.
                statuses.add(new WorkStatus(work.state));
            }
        }
        return statuses;
    }

    /** The statuses of the works under the name (empty if none), read at once. */
    public final class SynchronousWorkManager {
        public List<WorkStatus> getStatusesForUniqueWorkSync(String uniqueWorkName) {
            return statuses(uniqueWorkName);
        }
    }
}
