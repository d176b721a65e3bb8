// Stand-in for AndroidX WorkManager. It really runs each enqueued worker, with its input data, on
// its own background thread; honours unique names with KEEP and REPLACE; runs work again after a
// retry() (after the request's backoff) and periodic work every interval. Work that needs a
// connected network waits, once due, until the default network has validated internet. Delays
// count on SystemClock (timers on the main looper), so a test moves them on with the looper's
// clock, and awaitIdle() waits until every run that has started is done. The state of the work
// under each unique name is reported through LiveData.
package androidx.work;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class WorkManager {
    private static final Map<Context, WorkManager> INSTANCES = new WeakHashMap<>();

    private final Context appContext;
    private final Handler timers = new Handler(Looper.getMainLooper());
    /**
     * One thread runs every worker in turn; AndroidX's default executor is a pool of several
     * threads.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "WorkManager");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger queuedRuns = new AtomicInteger();
    /**
     * Held only in memory here, so work ends with the process, unlike AndroidX, which keeps it in
     * a database.
     */
    private final Map<String, Work> unique = new HashMap<>();
    private final Map<String, LiveData<List<WorkInfo>>> infos = new HashMap<>();
    private final List<Work> waitingForNetwork = new ArrayList<>();
    private boolean watchingNetwork;

    /** One enqueued request and where it stands. */
    private static final class Work {
        final WorkRequest request;
        volatile WorkInfo.State state = WorkInfo.State.ENQUEUED;
        int runAttemptCount;
        Runnable timer;
        ListenableWorker running;
        final String name;

        Work(String name, WorkRequest request) {
            this.name = name;
            this.request = request;
        }
    }

    private WorkManager(Context appContext) { this.appContext = appContext; }

    public static WorkManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        synchronized (INSTANCES) {
            WorkManager manager = INSTANCES.get(app);
            if (manager == null) INSTANCES.put(app, manager = new WorkManager(app));
            return manager;
        }
    }

    /**
     * Returns nothing here; AndroidX enqueues asynchronously and returns an Operation.
     */
    public void enqueueUniqueWork(String uniqueWorkName, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
        enqueue(uniqueWorkName, policy == ExistingWorkPolicy.KEEP, request);
    }

    public void enqueueUniquePeriodicWork(String uniqueWorkName, ExistingPeriodicWorkPolicy policy, PeriodicWorkRequest request) {
        enqueue(uniqueWorkName, policy == ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /** The state of the work under a unique name, which changes as the work moves on. */
    public synchronized LiveData<List<WorkInfo>> getWorkInfosForUniqueWorkLiveData(String uniqueWorkName) {
        LiveData<List<WorkInfo>> data = infos.get(uniqueWorkName);
        if (data == null) {
            infos.put(uniqueWorkName, data = new LiveData<>());
            Work work = unique.get(uniqueWorkName);
            data.postValue(work == null ? Collections.emptyList() : Collections.singletonList(new WorkInfo(work.request.id, work.state)));
        }
        return data;
    }

    private synchronized void publish(Work work) {
        LiveData<List<WorkInfo>> data = infos.get(work.name);
        if (data != null && unique.get(work.name) == work) data.postValue(Collections.singletonList(new WorkInfo(work.request.id, work.state)));
    }

    /** Waits until every run that is due has finished (a run may make another one due at once). */
    public void awaitIdle() throws InterruptedException, ExecutionException {
        while (queuedRuns.get() > 0) executor.submit(() -> {}).get();
    }

    private synchronized void enqueue(String name, boolean keep, WorkRequest request) {
        Work existing = unique.get(name);
        if (existing != null && !existing.state.isFinished()) {
            if (keep) return;
            cancel(existing);
        }
        Work work = new Work(name, request);
        unique.put(name, work);
        publish(work);
        schedule(work, request.initialDelayMillis);
    }

    private void cancel(Work work) {
        work.state = WorkInfo.State.CANCELLED;
        if (work.timer != null) timers.removeCallbacks(work.timer);
        waitingForNetwork.remove(work);
        if (work.running != null) work.running.stop();
    }

    private void schedule(Work work, long delayMillis) {
        Runnable start = () -> startWhenAllowed(work);
        work.timer = start;
        if (delayMillis <= 0) start.run();
        else timers.postDelayed(start, delayMillis);
    }

    private synchronized void startWhenAllowed(Work work) {
        if (work.request.constraints.requiredNetworkType == NetworkType.CONNECTED && !connected()) {
            waitingForNetwork.add(work);
            watchNetwork();
            return;
        }
        queuedRuns.incrementAndGet();
        // Losing the network after this point doesn't stop the run here; AndroidX stops a worker
        // whose constraints stop being met.
        executor.execute(() -> {
            try {
                run(work);
            } finally {
                queuedRuns.decrementAndGet();
            }
        });
    }

    private boolean connected() {
        ConnectivityManager manager = appContext.getSystemService(ConnectivityManager.class);
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    private void watchNetwork() {
        if (watchingNetwork) return;
        watchingNetwork = true;
        appContext.getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(
                new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                        List<Work> ready;
                        synchronized (WorkManager.this) {
                            if (!connected()) return;
                            ready = new ArrayList<>(waitingForNetwork);
                            waitingForNetwork.clear();
                        }
                        for (Work work : ready) startWhenAllowed(work);
                    }
                });
    }

    private void run(Work work) {
        ListenableWorker worker;
        synchronized (this) {
            if (work.state != WorkInfo.State.ENQUEUED) return;
            work.state = WorkInfo.State.RUNNING;
            WorkRequest request = work.request;
            WorkerParameters params = new WorkerParameters(request.id, request.inputData, work.runAttemptCount);
            try {
                worker = request.workerClass.getConstructor(Context.class, WorkerParameters.class)
                        .newInstance(appContext, params);
            } catch (ReflectiveOperationException e) {
                Log.e("WorkManager", "Could not create worker " + request.workerClass.getName(), e);
                work.state = WorkInfo.State.FAILED;
                publish(work);
                return;
            }
            work.running = worker;
            publish(work);
        }
        ListenableWorker.Result result;
        try {
            // No time limit here; AndroidX stops a worker that runs past ten minutes.
            result = worker.run();
        } catch (Throwable t) {
            Log.e("WorkManager", "Worker " + work.request.workerClass.getName() + " threw", t);
            result = ListenableWorker.Result.failure();
        }
        synchronized (this) {
            work.running = null;
            if (work.state != WorkInfo.State.RUNNING) return;
            boolean periodic = work.request instanceof PeriodicWorkRequest;
            if (result instanceof ListenableWorker.Result.Retry) {
                work.runAttemptCount++;
                work.state = WorkInfo.State.ENQUEUED;
                schedule(work, work.request.backoffMillis(work.runAttemptCount));
            } else if (periodic) {
                work.runAttemptCount = 0;
                work.state = WorkInfo.State.ENQUEUED;
                schedule(work, ((PeriodicWorkRequest) work.request).intervalMillis);
            } else {
                work.state = result instanceof ListenableWorker.Result.Success
                        ? WorkInfo.State.SUCCEEDED : WorkInfo.State.FAILED;
            }
            publish(work);
        }
    }
}
