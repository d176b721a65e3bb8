/*
 * Paces live location uploads. One pending sample is held until trySend hands it to a
 * single-thread executor. nextDelayMs combines a per-mode minimum spacing with a backoff deadline,
 * and classifyFailure maps a Firebase Functions error to a SendOutcome while saving the error name
 * in shared preferences. The scheduled and sending flags allow at most one posted flush and one
 * dispatched send at a time. reset clears ride and pending state but leaves sending and stopped as
 * they are.
 */
package app.dorravex

import android.content.Context
import android.os.Handler
import android.os.SystemClock
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.functions.FirebaseFunctionsException
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import timing.ElapsedRealtimeClock

class LiveLocationTracker(
  context: Context,
  val mainHandler: Handler,
  val scheduleNext: SuspendGate,
  val canSend: SuspendGate,
  val clock: ElapsedRealtimeClock,
) {
  val appContext: Context = context.applicationContext
  val executor: ExecutorService = Executors.newSingleThreadExecutor(DorravexThreadFactory(5))
  val flushRunnable = androidx.activity.n(this, 28)

  @Volatile var lastSeenAtMs = 0L
  /**
   * Half of Long.MIN_VALUE, so subtracting it from a current time cannot overflow and yields a
   * very large elapsed time.
   */
  @Volatile var lastAttemptAtMs = Long.MIN_VALUE / 2
  @Volatile var lastLiveError: String? = null

  var mode: String? = null
  var rideId: String? = null
  var pendingSample: PendingSample? = null
  var nextAllowedAt = 0L
  var backoffUntil = 0L
  var rejectedKey: String? = null
  var retryCount = 0
  var lastSentPoint: GeoPoint? = null
  var lastSentAtMs: Long? = null
  var scheduled = false
  var sending = false
  var stopped = false
  var installationId: String? = null
  /**
   * When the tracking state was last refreshed after a send; halved like lastAttemptAtMs so the
   * first send refreshes.
   */
  var lastStateRefresh = Long.MIN_VALUE / 2

  /**
   * A zero or negative delay cancels any posted flush and sends at once. A positive delay posts
   * only when nothing is scheduled, so a shorter later delay does not replace an earlier, longer
   * one.
   */
  fun scheduleFlush(delayMs: Long) {
    if (delayMs <= 0) {
      mainHandler.removeCallbacks(flushRunnable)
      scheduled = false
      trySend()
    } else if (!scheduled) {
      scheduled = true
      mainHandler.postDelayed(flushRunnable, delayMs)
    }
  }

  fun trySend() {
    if (stopped || sending) return
    val sample = pendingSample ?: return
    // When canSend refuses, the sample stays pending for a later attempt.
    if (canSend.invoke() != true) return
    // The sample is claimed before dispatch, so a sample set in the meantime becomes the next
    // pending one.
    pendingSample = null
    sending = true
    // The prior point and time are captured before being overwritten and go to the executor task
    // with the sample.
    val previousPoint = lastSentPoint
    val previousSentAt = lastSentAtMs
    lastSentPoint = GeoPoint(sample.latitude, sample.longitude, sample.bearingDegrees, sample.speedMps)
    // elapsedRealtime is monotonic, so wall-clock changes do not disturb pacing.
    lastSentAtMs = SystemClock.elapsedRealtime()
    // If the executor rejects the task, sending is cleared so later calls are not blocked.
    if (runCatching { executor.execute(com.getcapacitor.a_2(this, sample, previousPoint, previousSentAt, 5)) }.isFailure) {
      sending = false
    }
  }

  fun reset() {
    mainHandler.removeCallbacks(flushRunnable)
    pendingSample = null
    lastSentPoint = null
    lastSentAtMs = null
    mode = null
    rideId = null
    scheduled = false
    retryCount = 0
    nextAllowedAt = 0L
    backoffUntil = 0L
    rejectedKey = null
  }

  /**
   * Example: in mode "sos", last sent 400 ms ago, nextAllowedAt 300 ms ahead: pacer gives
   * 1000-400=600, backoff gives 300, result 600. With an unlisted mode or no prior send, only the
   * backoff counts.
   */
  fun nextDelayMs(mode: String, nowMs: Long): Long {
    val sinceLast = lastSentAtMs?.let { nowMs - it }
    // Minimum spacing per mode; a negative interval counts as zero.
    val pacer = when (mode) {
      "sos" -> 1_000L
      "in_trip", "assigned" -> 2_000L
      else -> null
    }
    val fromPacer = if (pacer == null || sinceLast == null) 0L else max(0L, pacer - max(0L, sinceLast))
    val fromBackoff = max(0L, nextAllowedAt - nowMs)
    return max(fromPacer, fromBackoff)
  }

  /**
   * A replaced device is checked first and stored as "device_replaced". Otherwise the lowercased
   * Functions code, or "temporary_failure" when there is none, is stored before mapping.
   */
  fun classifyFailure(exception: Exception): SendOutcome {
    if (FirebaseErrors.isDeviceReplaced(appContext, exception)) {
      appContext.getSharedPreferences("dorravex_driver_tracking", Context.MODE_PRIVATE).edit().putString("last_live_error", "device_replaced").apply()
      return SendOutcome.DEVICE_REPLACED
    }
    val code = FirebaseErrors.functionsException(exception)?.code
    appContext.getSharedPreferences("dorravex_driver_tracking", Context.MODE_PRIVATE).edit()
      .putString("last_live_error", code?.name?.lowercase(Locale.ROOT) ?: "temporary_failure").apply()
    return when (code) {
      FirebaseFunctionsException.Code.RESOURCE_EXHAUSTED -> SendOutcome.RATE_LIMITED
      FirebaseFunctionsException.Code.INVALID_ARGUMENT -> {
        // Only a message containing this batch-content phrase marks the endpoint UNSUPPORTED. Any
        // other invalid argument returns SKIPPED.
        val invalidBatch = (exception.message ?: FirebaseErrors.functionsException(exception)?.message)
          ?.contains("El lote debe contener", ignoreCase = true) == true
        if (invalidBatch) {
          FirebaseCrashlytics.getInstance().setCustomKey("live_location_unsupported", "INVALID_ARGUMENT")
          SendOutcome.UNSUPPORTED
        } else {
          SendOutcome.SKIPPED
        }
      }
      FirebaseFunctionsException.Code.PERMISSION_DENIED, FirebaseFunctionsException.Code.UNAUTHENTICATED -> {
        FirebaseCrashlytics.getInstance().setCustomKey("live_location_unsupported", code!!.name)
        SendOutcome.UNSUPPORTED
      }
      FirebaseFunctionsException.Code.NOT_FOUND, FirebaseFunctionsException.Code.FAILED_PRECONDITION -> SendOutcome.STAGE_CLOSED
      else -> SendOutcome.RETRYABLE
    }
  }
}
