// Stand-in for AndroidX WorkManager's WorkerParameters: what one run of a worker is given.
package androidx.work;

import java.util.UUID;

public final class WorkerParameters {
    final UUID id;
    final Data inputData;
    final int runAttemptCount;

    WorkerParameters(UUID id, Data inputData, int runAttemptCount) {
        this.id = id;
        this.inputData = inputData;
        this.runAttemptCount = runAttemptCount;
    }
}
