// Stand-in for androidx.work.State of WorkManager 1.0.0-alpha: the state of one work. BLOCKED works
// wait for the earlier works of their chain.
package androidx.work;

public enum State { ENQUEUED, RUNNING, SUCCEEDED, FAILED, BLOCKED, CANCELLED }
