/*
 * Turns a finished sync task into the fixed value on success, or rethrows its exception (an
 * IllegalStateException when the task has none), so a chained task fails. With kind 1, toString
 * wraps the value in angle brackets.
 */
package app.dorravex

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task

class SyncResultContinuation(val value: String, val kind: Int) :
    Continuation<Any?, String> {
    override fun then(sync: Task<Any?>): String {
        return if (sync.isSuccessful) {
            value
        } else throw sync.exception ?: IllegalStateException("Push backend sync failed")
    }

    override fun toString(): String {
        return when (kind) {
            1 -> "<$value>"
            else -> super.toString()
        }
    }
}
