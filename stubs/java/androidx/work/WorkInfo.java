// Stand-in for AndroidX WorkManager's WorkInfo: the id and state of one piece of work.
package androidx.work;

import java.util.UUID;

/**
 * Keeps only the id and state; AndroidX's WorkInfo also carries tags, output data and progress.
 */
public final class WorkInfo {
    private final UUID id;
    private final State state;

    WorkInfo(UUID id, State state) {
        this.id = id;
        this.state = state;
    }

    public UUID getId() { return id; }

    public State getState() { return state; }

    public enum State {
        ENQUEUED, RUNNING, SUCCEEDED, FAILED, BLOCKED, CANCELLED;

        public boolean isFinished() { return this == SUCCEEDED || this == FAILED || this == CANCELLED; }
    }
}
