// Stand-in for AndroidX WorkManager's Worker: work done synchronously on WorkManager's thread.
package androidx.work;

import android.content.Context;

public abstract class Worker extends ListenableWorker {
    public Worker(Context context, WorkerParameters workerParams) { super(context, workerParams); }

    public abstract Result doWork();

    @Override
    final Result run() { return doWork(); }
}
