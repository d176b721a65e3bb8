// Stand-in for Play services' Tasks: waiting for a Task off the main thread, and ready-made Tasks.
package com.google.android.gms.tasks;

import android.os.Looper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Tasks {
    private Tasks() {}

    public static <T> T await(Task<T> task, long timeout, TimeUnit unit)
            throws ExecutionException, InterruptedException, TimeoutException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Must not be called on the main application thread");
        }
        if (!task.await(unit.toMillis(timeout))) throw new TimeoutException("Timed out waiting for Task");
        if (task.getException() != null) throw new ExecutionException(task.getException());
        return task.getResult();
    }

    public static <T> T await(Task<T> task) throws ExecutionException, InterruptedException {
        try {
            // Play services waits with no bound here. This stub waits a quarter of Long.MAX_VALUE
            // milliseconds instead, which keeps the deadline sum in Task.await from overflowing.
            return await(task, Long.MAX_VALUE >> 2, TimeUnit.MILLISECONDS);
        } catch (TimeoutException never) {
            throw new IllegalStateException(never);
        }
    }

    public static <T> Task<T> forResult(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(result);
        return source.getTask();
    }

    public static <T> Task<T> forException(Exception error) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setException(error);
        return source.getTask();
    }
}
