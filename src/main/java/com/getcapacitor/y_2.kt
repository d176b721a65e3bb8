package com.getcapacitor

import android.os.SystemClock
import app.dorravex.GeoPoint
import app.dorravex.LiveLocationTracker
import app.dorravex.PendingSample
import app.dorravex.SendOutcome
import kotlin.math.min

/**
 * The app's merged runnables under a library name; [kind] selects the task. Kind 2 handles the
 * outcome of one live location send on the tracker's main thread.
 */
class y_2(
    val a: Any?,
    val b: Any?,
    val c: Any?,
    val d: Any?,
    val e: Any?,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            2 -> {
                val tracker = a as LiveLocationTracker
                val sample = b as PendingSample?
                val outcome = c as SendOutcome
                val previousPoint = d as GeoPoint?
                val previousSentAt = e as Long?
                tracker.sending = false
                val now = SystemClock.elapsedRealtime()
                when (outcome) {
                    SendOutcome.SENT -> tracker.retryCount = 0
                    // Nothing reached the backend, so the last sent point and time are the ones
                    // from before this attempt.
                    SendOutcome.SKIPPED -> {
                        tracker.lastBatch = previousPoint
                        tracker.lastSentAtMs = previousSentAt
                    }
                    // The sample is tried again after a doubling wait (2 s up to 60 s), unless a
                    // newer one is already waiting. Until then new samples are not offered, and
                    // the service is rescheduled so the queued upload takes over sooner.
                    SendOutcome.RETRYABLE, SendOutcome.RATE_LIMITED -> {
                        tracker.lastBatch = previousPoint
                        tracker.lastSentAtMs = previousSentAt
                        tracker.retryCount++
                        tracker.nextAllowedAt = now + min(60_000L, 1_000L shl min(tracker.retryCount, 6))
                        tracker.backoffUntil = tracker.nextAllowedAt
                        if (tracker.pendingBatch == null) tracker.pendingBatch = sample
                        tracker.primarySink()
                    }
                    // The backend takes no more live samples for this ride and mode.
                    SendOutcome.RIDE_ENDED,
                    SendOutcome.STAGE_CLOSED,
                    SendOutcome.UNSUPPORTED,
                    SendOutcome.DEVICE_REPLACED,
                    -> {
                        if (sample != null) tracker.rejectedKey = "${sample.rideId}:${sample.mode}"
                        tracker.pendingBatch = null
                    }
                }
                if (tracker.stopped) return
                val pending = tracker.pendingBatch ?: return
                tracker.scheduleFlush(tracker.nextDelayMs(pending.mode, now))
            }
        }
    }
}
