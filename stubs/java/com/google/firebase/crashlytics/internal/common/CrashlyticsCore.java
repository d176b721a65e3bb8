// Stand-in for Crashlytics' CrashlyticsCore: when it started, and its workers (the common one runs
// each submitted task on its own background thread, in order).
package com.google.firebase.crashlytics.internal.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CrashlyticsCore {
    public final long startTime = System.currentTimeMillis();
    public final CrashlyticsWorkers crashlyticsWorkers = new CrashlyticsWorkers();

    public static class CrashlyticsWorkers {
        public final CrashlyticsWorker common = new CrashlyticsWorker();
    }

    public static class CrashlyticsWorker {
        private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "crashlytics-worker");
            thread.setDaemon(true);
            return thread;
        });

        public void submit(Runnable task) { executor.execute(task); }
    }
}
