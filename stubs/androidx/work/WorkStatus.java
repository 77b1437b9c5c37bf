// Stand-in for androidx.work.WorkStatus of WorkManager 1.0.0-alpha.
package androidx.work;

public final class WorkStatus {
    private final State state;

    WorkStatus(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }
}
