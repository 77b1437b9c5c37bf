// Stand-in for com.firebase.jobdispatcher.Trigger (not served): the execution window of a job, in
// seconds from scheduling. The job starts when the window opens.
package com.firebase.jobdispatcher;

public final class Trigger {
    final int windowStart;

    private Trigger(int windowStart) {
        this.windowStart = windowStart;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger(windowStart);
    }
}
