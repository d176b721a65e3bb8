// Stand-in for AndroidX WorkManager's WorkRequest: which worker runs, with what input and retry
// policy.
package androidx.work;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public abstract class WorkRequest {
    final UUID id = UUID.randomUUID();
    final Class<? extends ListenableWorker> workerClass;
    final Data inputData;
    final Set<String> tags;
    final Constraints constraints;
    final BackoffPolicy backoffPolicy;
    final long backoffDelayMillis;
    final long initialDelayMillis;

    public UUID getId() { return id; }

    WorkRequest(Builder<?, ?> builder) {
        workerClass = builder.workerClass;
        inputData = builder.inputData;
        // Only tags added with addTag here; AndroidX also tags each request with its worker's
        // class name.
        tags = new HashSet<>(builder.tags);
        constraints = builder.constraints;
        backoffPolicy = builder.backoffPolicy;
        backoffDelayMillis = builder.backoffDelayMillis;
        initialDelayMillis = builder.initialDelayMillis;
    }

    /** The wait before run attempt number {@code attempt} (1 for the first retry), capped at 5 h. */
    long backoffMillis(int attempt) {
        long delay = backoffPolicy == BackoffPolicy.LINEAR
                ? backoffDelayMillis * attempt
                : backoffDelayMillis << Math.min(attempt - 1, 20);
        return Math.min(delay, TimeUnit.HOURS.toMillis(5));
    }

    @SuppressWarnings("unchecked")
    public abstract static class Builder<B extends Builder<?, ?>, W extends WorkRequest> {
        final Class<? extends ListenableWorker> workerClass;
        Data inputData = Data.EMPTY;
        final Set<String> tags = new HashSet<>();
        Constraints constraints = new Constraints.Builder().build();
        BackoffPolicy backoffPolicy = BackoffPolicy.EXPONENTIAL;
        long backoffDelayMillis = 30_000L;
        long initialDelayMillis;

        Builder(Class<? extends ListenableWorker> workerClass) { this.workerClass = workerClass; }

        public B setConstraints(Constraints constraints) { this.constraints = constraints; return (B) this; }

        public B setBackoffCriteria(BackoffPolicy policy, long delay, TimeUnit unit) {
            backoffPolicy = policy;
            // Not clamped here; AndroidX raises a delay below 10 s to 10 s and lowers one above 5
            // h.
            backoffDelayMillis = unit.toMillis(delay);
            return (B) this;
        }

        public B setInputData(Data inputData) { this.inputData = inputData; return (B) this; }

        public B addTag(String tag) { tags.add(tag); return (B) this; }

        public B setInitialDelay(long duration, TimeUnit unit) { initialDelayMillis = unit.toMillis(duration); return (B) this; }

        public abstract W build();
    }
}
