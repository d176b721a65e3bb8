package callbacks

import clock.Clock
import com.google.android.gms.tasks.TaskCompletionSource

/**
 * The merged result handler that ListenerAdapter hands a task's result to (its Clock); kind 9, the
 * one androidx.activity.n builds, completes its TaskCompletionSource with the result.
 */
class ResultForwarder(val target: Any?, val kind: Int) : Clock {
    override fun invoke(result: Any?): Any? {
        @Suppress("UNCHECKED_CAST")
        (target as TaskCompletionSource<Any?>).trySetResult(result)
        return Unit
    }
}
