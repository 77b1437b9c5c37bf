// Stand-in for androidx.work.WorkContinuation of WorkManager 1.0.0-alpha: a chain of works, each
// step starting when the one before has succeeded, with that step's output merged into its input.
package androidx.work;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class WorkContinuation {
    private final WorkManager workManager;
    private final String uniqueWorkName;
    private final List<List<OneTimeWorkRequest>> steps;

    WorkContinuation(WorkManager workManager, String uniqueWorkName, List<List<OneTimeWorkRequest>> steps) {
        this.workManager = workManager;
        this.uniqueWorkName = uniqueWorkName;
        this.steps = steps;
    }

    public WorkContinuation then(OneTimeWorkRequest... work) {
        List<List<OneTimeWorkRequest>> next = new ArrayList<>(steps);
        next.add(Arrays.asList(work));
        return new WorkContinuation(workManager, uniqueWorkName, next);
    }

    public void enqueue() {
        workManager.enqueue(uniqueWorkName, steps);
    }
}
