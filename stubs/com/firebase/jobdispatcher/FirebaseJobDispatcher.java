// Stand-in for com.firebase.jobdispatcher.FirebaseJobDispatcher (not served): hands jobs to its
// driver, which starts the job's JobService when the trigger's window opens.
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {
    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void mustSchedule(Job job) {
        driver.schedule(job);
    }
}
