// Stand-in for AndroidX WorkManager's ListenableWorker: the base of a unit of background work.
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {
    private final Context appContext;
    private final WorkerParameters params;
    private volatile boolean stopped;

    public ListenableWorker(Context appContext, WorkerParameters params) {
        this.appContext = appContext;
        this.params = params;
    }

    public final Context getApplicationContext() { return appContext; }

    public final Data getInputData() { return params.inputData; }

    public final boolean isStopped() { return stopped; }

    public final int getRunAttemptCount() { return params.runAttemptCount; }

    /**
     * Only sets the flag here; AndroidX also calls onStopped().
     */
    void stop() { stopped = true; }

    /**
     * Synchronous here; AndroidX subclasses implement startWork(), which returns a
     * ListenableFuture of the Result.
     */
    abstract Result run();

    /** What a run of the work reports. */
    public abstract static class Result {
        Result() {}

        public static Result success() { return new Success(Data.EMPTY); }

        public static Result success(Data outputData) { return new Success(outputData); }

        public static Result retry() { return new Retry(); }

        public static Result failure() { return new Failure(); }

        static final class Success extends Result {
            final Data outputData;

            Success(Data outputData) { this.outputData = outputData; }
        }

        static final class Retry extends Result {}

        static final class Failure extends Result {}
    }
}
