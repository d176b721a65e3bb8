/*
 * Schedules DriverLocationSyncWorker runs through WorkManager. Every run requires a connected
 * network and retries with a linear 10-second backoff. One-off syncs share one unique work name,
 * so a new request is dropped while earlier work is pending unless force replaces it. A separate
 * 15-minute periodic job under its own name is enqueued with KEEP, so repeated calls leave the
 * existing schedule in place. The worker gets a reason string in its input data.
 */
package app.dorravex

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit
import pe.dorravex.app.DriverLocationSyncWorker

/**
 * Programa la sincronización de ubicación con WorkManager.
 */
object LocationSyncScheduler {
    private const val WORK_NAME = "dorravex_location_sync"
    private const val RECOVERY_WORK_NAME = "dorravex_location_sync_recovery"
    /**
     * Built once and shared by both request types.
     */
    private val constraints = Constraints
        .Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    fun enqueueLocationSync(
        context: Context,
        force: Boolean = false,
        delayMs: Long = 0L,
        reason: String = "flush",
    ) {
        val workRequest = OneTimeWorkRequestBuilder<DriverLocationSyncWorker>()
            .setConstraints(constraints)
            .setBackoffCriteria(
                BackoffPolicy.LINEAR,
                10_000L,
                TimeUnit.MILLISECONDS,
            )
            .setInputData(
                workDataOf("reason" to reason),
            )
            .addTag(WORK_NAME)
            .apply {
                // A zero or negative delay leaves the request eligible to run at once.
                if (delayMs > 0L) setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
            }
            .build()

        // KEEP ignores this request, including its delay and reason, while earlier work under
        // WORK_NAME is still enqueued or running. REPLACE cancels that work and uses this request.
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            WORK_NAME,
            if (force) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            workRequest,
        )
    }

    fun enqueueFlushSync(context: Context, force: Boolean = false) {
        // Same as enqueueLocationSync with no delay and reason flush; only force is passed
        // through.
        enqueueLocationSync(context, force, 0L, "flush")
    }

    fun enqueueRecoverySync(context: Context) {
        // 15 minutes is the shortest interval WorkManager accepts for periodic work.
        val workRequest = PeriodicWorkRequestBuilder<DriverLocationSyncWorker>(15L, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .setBackoffCriteria(
                BackoffPolicy.LINEAR,
                10_000L,
                TimeUnit.MILLISECONDS,
            )
            .setInputData(
                workDataOf("reason" to "recovery"),
            )
            .addTag(RECOVERY_WORK_NAME)
            .build()

        WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
            RECOVERY_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            workRequest,
        )
    }
}
