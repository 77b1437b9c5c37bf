// Stand-in for androidx.work.ExistingWorkPolicy of WorkManager 1.0.0-alpha. REPLACE cancels the
// work already enqueued under the unique name and enqueues the new chain.
package androidx.work;

public enum ExistingWorkPolicy { REPLACE }
