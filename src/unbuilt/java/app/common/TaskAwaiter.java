/*
 * Lets a coroutine wait for a Task. A task that is already complete is settled at once: its
 * exception is rethrown, cancellation becomes a CancellationException, and otherwise its result is
 * returned without suspending. An unfinished task gets a completion listener that resumes a
 * cancellable continuation, and the call returns what that continuation reports: the value or the
 * suspension marker.
 */
package app.common;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.CancellationException;

import continuations.SuspendContinuation;
import coroutines.CancellableContinuation;
import coroutinesupport.ContinuationUtils;
import intrinsics.SuspendMarker;
import tasks.DirectExecutor;
import tasks.TaskCompletionListener;

public abstract class TaskAwaiter {
    public static final Object awaitTask(Task task, SuspendContinuation continuation) {
        try {
            if (task.isComplete()) {
                Exception exception = task.getException();
                if (exception != null) {
                    throw sneakyThrow(exception);
                }
                if (!task.isCanceled()) {
                    return task.getResult();
                }
                throw new CancellationException("Task " + task + " was cancelled normally.");
            }
            // Suspend until the task's completion listener resumes the continuation.
            CancellableContinuation cancellable = new CancellableContinuation(1, ContinuationUtils.intercepted(continuation));
            cancellable.initCancellability();
            TaskCompletionListener listener = new TaskCompletionListener(cancellable, 0);
            task.addOnCompleteListener(DirectExecutor.INSTANCE, listener);
            Object result = cancellable.getResult();
            SuspendMarker suspended = SuspendMarker.COROUTINE_SUSPENDED;
            return result;
        } catch (Throwable th) {
            // Every throwable, including the CancellationException above, leaves unchanged and
            // unwrapped.
            throw sneakyThrow(th);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        // The cast to the type parameter is erased, so any throwable, checked or not, is thrown as
        // is; the RuntimeException return type only lets callers put throw in front of the call.
        throw (T) th;
    }
}
