// Stand-in for Play services' TaskCompletionSource: the producer side of a Task.
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult> {
    private final Task<TResult> task = new Task<>();

    public TaskCompletionSource() {}

    public Task<TResult> getTask() { return task; }

    public void setResult(TResult result) {
        // Play services throws DuplicateTaskCompletionException, a subclass of
        // IllegalStateException, here; this stub throws a plain IllegalStateException.
        if (!task.finish(result, null)) throw new IllegalStateException("Task is already complete");
    }

    public boolean trySetResult(TResult result) { return task.finish(result, null); }

    public void setException(Exception error) {
        if (!task.finish(null, error)) throw new IllegalStateException("Task is already complete");
    }

    public boolean trySetException(Exception error) { return task.finish(null, error); }
}
