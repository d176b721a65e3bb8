/*
 * Runs one location sync as WorkManager work and maps each LocationSync.SyncResult to a
 * WorkManager Result, passing isStopped so the sync can notice cancellation.
 */
package pe.dorravex.app

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.dorravex.LocationSync

class DriverLocationSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : Worker(appContext, workerParams) {

    override fun doWork(): Result = when (
        LocationSync.runSync(applicationContext) { isStopped }
    ) {
        LocationSync.SyncResult.Complete -> Result.success()
        LocationSync.SyncResult.Retry -> Result.retry()
        LocationSync.SyncResult.Abort -> Result.failure()
        LocationSync.SyncResult.Superseded -> {
            // A missing reason becomes empty, which matches neither of the two reasons below.
            val reason = inputData.getString("reason").orEmpty()
            val pendingWhenSuperseded = applicationContext.getSharedPreferences(
                "dorravex_driver_tracking",
                Context.MODE_PRIVATE,
            ).getBoolean("offline_sync_pending", false)
            val expeditedReason = reason == "sample" || reason == "recovery"
            // Only an expedited run with nothing left offline counts as done
            if (pendingWhenSuperseded || !expeditedReason) {
                // Reason "sample" with offline_sync_pending true, or any reason other than the
                // two, retries; "recovery" with nothing pending succeeds.
                Result.retry()
            } else {
                Result.success()
            }
        }
    }
}
