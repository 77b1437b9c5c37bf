// Stand-in for androidx.work.Worker of WorkManager 1.0.0-alpha (the API this app calls; only other
// versions are served). WorkManager creates it with the no-arg constructor and runs doWork() on its
// background executor.
package androidx.work;

import android.content.Context;

public abstract class Worker {

    public enum Result { SUCCESS, FAILURE, RETRY }

    Context context;
    Data inputData;
    Data outputData = new Data.Builder().build();
    private volatile boolean stopped;

    public abstract Result doWork();

    public final Context getApplicationContext() {
        return context;
    }

    public final Data getInputData() {
        return inputData;
    }

    public final void setOutputData(Data outputData) {
        this.outputData = outputData;
    }

    public final boolean isStopped() {
        return stopped;
    }

    /**
     * Called when the work is cancelled or replaced while it runs; doWork's result is then ignored.
     */
    public void onStopped(boolean cancelled) {
    }

    void stop() {
        stopped = true;
        onStopped(true);
    }
}
