package app.common

import android.content.Context
import androidx.work.WorkManager
import app.dorravex.TrackingState
import app.dorravex.LocationQueueDb
import java.io.File

object DriverDataCleaner {
    fun clearDriverData(context: Context) {
        val appContext = context.applicationContext
        // The stop is not reported here, and the heartbeat is cancelled only while tracking is
        // running.
        if (TrackingState.isRunning(appContext)) {
            DriverServiceLauncher.cancelHeartbeat(appContext, reportStop = false)
        }
        // Each cleanup step runs on its own; a failure in one does not stop the others.
        runCatching {
            WorkManager.getInstance(appContext)
                .cancelAllWorkByTag("dorravex_driver_document_upload")
        }
        runCatching { File(appContext.filesDir, "pending_driver_uploads").deleteRecursively() }
        runCatching { File(appContext.cacheDir, "registration_camera").deleteRecursively() }
        runCatching {
            // A null where clause deletes every row; use closes the helper afterwards.
            LocationQueueDb(appContext).use { it.writableDatabase.delete("location_samples", null, null) }
        }
        // Clear tracking state but keep the sequence counter.
        val preferences = appContext.getSharedPreferences("dorravex_driver_tracking", Context.MODE_PRIVATE)
        val sequence = preferences.getLong("sequence", 0L)
        // SharedPreferences applies clear() before any puts in the same edit, so the saved
        // sequence survives the wipe.
        preferences.edit().clear().putLong("sequence", sequence).apply()
    }
}
