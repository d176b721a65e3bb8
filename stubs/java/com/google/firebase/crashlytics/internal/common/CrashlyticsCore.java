// Stand-in for Crashlytics' CrashlyticsCore: d is when it started, o its workers (o.a the common
// one, whose b(task) runs the task on its own background thread, in order).
package com.google.firebase.crashlytics.internal.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CrashlyticsCore {
    public final long d = System.currentTimeMillis();
    public final CrashlyticsWorkers o = new CrashlyticsWorkers();

    public static class CrashlyticsWorkers {
        public final CrashlyticsWorker a = new CrashlyticsWorker();
    }

    public static class CrashlyticsWorker {
        private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "crashlytics-worker");
            thread.setDaemon(true);
            return thread;
        });

        public void b(Runnable task) { executor.execute(task); }
    }
}
