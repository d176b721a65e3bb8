/*
 * Completes a task source with a handler's result: target is cast to TaskCompletionSource, and
 * trySetResult leaves an already completed source as it was.
 */
package callbacks

import com.google.android.gms.tasks.TaskCompletionSource

/**
 * The result handler that ListenerAdapter hands a task's result to: it completes its
 * TaskCompletionSource with the result.
 */
class ResultForwarder(val target: Any?, val kind: Int) : ResultHandler {
    override fun invoke(result: Any?): Any? {
        @Suppress("UNCHECKED_CAST")
        (target as TaskCompletionSource<Any?>).trySetResult(result)
        return Unit
    }
}
