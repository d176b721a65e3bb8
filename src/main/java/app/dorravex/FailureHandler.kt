/*
 * Handles a failed Play services task in one of three ways chosen by kind: it clears a matching
 * pending push registration, reports a null location, or reschedules the token refresher with a
 * growing delay.
 */
package app.dorravex

import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.appcheck.internal.DefaultTokenRefresher
import java.util.concurrent.TimeUnit

class FailureHandler(val target: Any, val kind: Int) : OnFailureListener {
    override fun onFailure(e: Exception) {
        when (kind) {
            0 -> synchronized(PushTokenRegistrar) {
                val failedKey = target as String
                // The entry is cleared only if it still holds the failed key, so a newer
                // registration stored since then is kept.
                if (PushTokenRegistrar.pendingRegistrationKey == failedKey) {
                    PushTokenRegistrar.pendingRegistrationKey = null
                    PushTokenRegistrar.pendingTask = null
                }
            }
            1 -> (target as LocationCallbackHandler).invoke(null)
            else -> {
                val holder = target as DefaultTokenRefresher
                holder.cancelScheduled()
                // Backoff: 30 s at first, then doubling up to 960 s.
                holder.delaySeconds = if (holder.delaySeconds != -1L) (if ((holder.delaySeconds * 2L) < 960L) holder.delaySeconds * 2L else 960L) else 30L
                holder.scheduledFuture = holder.executor.schedule(DeferredActionRunnable(holder, 2), holder.delaySeconds, TimeUnit.SECONDS)
            }
        }
    }
}
