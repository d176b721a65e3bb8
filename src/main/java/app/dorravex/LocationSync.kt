package app.dorravex

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.installations.FirebaseInstallations
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Uploads the queued location samples (LocationQueueDb) to the backend callable
 * "syncDriverLocationBatch", oldest first, a batch at a time, and keeps the sync figures that
 * TrackingState.buildStatus reports.
 */
object LocationSync {
    enum class SyncResult {
        /** The queue is empty. */
        Complete,
        /** Stopped or failed for now; samples are left for a later run. */
        Retry,
        /** The backend refused the upload for good. */
        Abort,
        /** Another run was already uploading. */
        Superseded,
    }

    private val running = AtomicBoolean(false)

    fun runSync(context: Context, isStopped: () -> Boolean): SyncResult {
        if (!running.compareAndSet(false, true)) return SyncResult.Superseded
        try {
            return LocationQueueDb(context).use { database -> upload(context, database, isStopped) }
        } finally {
            running.set(false)
        }
    }

    private fun upload(context: Context, database: LocationQueueDb, isStopped: () -> Boolean): SyncResult {
        val prefs = context.getSharedPreferences("dorravex_driver_tracking", Context.MODE_PRIVATE)
        while (true) {
            if (isStopped()) return SyncResult.Retry
            val batch = database.loadPending()
            if (batch.isEmpty()) break
            prefs.edit().putString("last_sync_attempt_at", TrackingState.nowIsoString()).apply()
            try {
                if (FirebaseAuth.getInstance().currentUser == null) {
                    throw IllegalStateException("Usuario no autenticado en el dispositivo.")
                }
                val installationId = Tasks.await(FirebaseInstallations.getInstance().id, 10L, TimeUnit.SECONDS)
                val payload = mapOf(
                    "installationId" to installationId,
                    "appBuildNumber" to 105,
                    "deviceNowMs" to System.currentTimeMillis(),
                    "samples" to batch.map(::toPayload),
                )
                Tasks.await(FirebaseFunctions.getInstance().getHttpsCallable("syncDriverLocationBatch").withTimeout(30L, TimeUnit.SECONDS).call(payload), 35L, TimeUnit.SECONDS)
                database.markUploaded(batch.last().sequence)
                val now = TrackingState.nowIsoString()
                prefs.edit()
                    .putString("last_sync_success_at", now)
                    .putString("last_upload_at", now)
                    .putInt("consecutive_sync_failures", 0)
                    .remove("last_sync_error")
                    .apply()
            } catch (error: Exception) {
                val replaced = FirebaseErrors.isDeviceReplaced(context, error)
                val code = FirebaseErrors.functionsException(error)?.code
                prefs.edit()
                    .putString("last_sync_failure_at", TrackingState.nowIsoString())
                    .putString(
                        "last_sync_error",
                        if (replaced) "device_replaced" else code?.name?.lowercase(Locale.ROOT) ?: "temporary_failure",
                    )
                    .putInt("consecutive_sync_failures", prefs.getInt("consecutive_sync_failures", 0) + 1)
                    .apply()
                return when {
                    replaced -> SyncResult.Abort
                    code == FirebaseFunctionsException.Code.INVALID_ARGUMENT || code == FirebaseFunctionsException.Code.PERMISSION_DENIED -> SyncResult.Abort
                    else -> SyncResult.Retry
                }
            }
        }
        database.pruneUploaded()
        prefs.edit().putBoolean("offline_sync_pending", false).apply()
        return SyncResult.Complete
    }

    private fun toPayload(sample: QueuedLocationSample): Map<String, Any?> = buildMap {
        put("sequence", sample.sequence)
        put("lat", sample.latitude)
        put("lng", sample.longitude)
        put("accuracy", sample.accuracyM)
        sample.speedMps?.let { put("speedMps", it) }
        sample.bearingDegrees?.let { put("bearingDegrees", it) }
        put("capturedAt", sample.capturedAt)
        put("mode", sample.mode)
        sample.rideId?.let { put("rideId", it) }
    }
}
