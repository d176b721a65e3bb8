/*
 * Handles boot and app-update broadcasts by rescheduling location sync and, if tracking was
 * running, restarting DriverLocationService with the saved mode and ride. It saves a
 * pending-recovery flag first. If permissions are missing or the start throws, it posts a
 * notification that reopens MainActivity.
 */
package pe.dorravex.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.dorravex.LocationSyncScheduler
import app.dorravex.TrackingState

class TrackingRestartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action, or with no action, are dropped before any work is
        // done.
        if (intent.action !in restartActions) return
        Log.i(TAG, "restart_broadcast_received action=${intent.action}")
        // Sync is scheduled even when tracking is off. A scheduling failure is only logged and
        // does not stop the recovery below.
        runCatching {
            LocationSyncScheduler.enqueueRecoverySync(context)
            LocationSyncScheduler.enqueueLocationSync(context)
        }.onFailure { error ->
            Log.w(TAG, "restart_sync_schedule_failed", error)
        }
        // Only a session that TrackingState still reports as running is recovered.
        if (!TrackingState.isRunning(context)) {
            Log.i(TAG, "restart_recovery_skipped running=false")
            return
        }

        // Only the two actions in restartActions get this far, so any action other than
        // MY_PACKAGE_REPLACED is BOOT_COMPLETED.
        val reason = if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            "package_replaced"
        } else {
            "device_restarted"
        }
        // The flag is written before the service start is attempted, so it stays set whether the
        // start succeeds, fails or needs the user.
        context.getSharedPreferences("dorravex_driver_tracking", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("restart_recovery_pending", true)
            .putString("last_restart_reason", reason)
            .apply()

        // Either fine or coarse location counts as foreground access.
        val hasForegroundLocation =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        // Below Android 10 the background permission does not exist, so it counts as granted.
        val hasBackgroundLocation =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        if (!TrackingState.isRunning(context) || !hasForegroundLocation || !hasBackgroundLocation) {
            Log.w(TAG, "restart_recovery_requires_user reason=$reason")
            showRecoveryNotification(context)
            return
        }

        // startForegroundService can throw, for example when the system refuses a start from the
        // background. The user is then asked through the notification instead.
        runCatching {
            val recoveryIntent = Intent(context, DriverLocationService::class.java)
                .setAction("pe.dorravex.app.tracking.RECOVER")
                .putExtra("mode", TrackingState.getMode(context))
                .putExtra("rideId", TrackingState.getRideId(context))
            ContextCompat.startForegroundService(context, recoveryIntent)
            Log.i(TAG, "restart_recovery_service_requested reason=$reason")
        }.onFailure { error ->
            Log.e(TAG, "restart_recovery_service_failed reason=$reason", error)
            showRecoveryNotification(context)
        }
    }

    companion object {
        private const val TAG = "DorravexRestart"
        const val CHANNEL_ID = "dorravex_tracking_recovery_v1"
        /**
         * Serves as both the notification ID and the PendingIntent request code, so each new
         * notification replaces the previous one.
         */
        const val NOTIFICATION_ID = 1411

        @JvmField
        val restartActions = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
        )

        @JvmStatic
        fun showRecoveryNotification(context: Context) {
            // From Android 13 posting needs POST_NOTIFICATIONS; without it the function returns
            // without showing anything.
            if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return
            }

            val manager = context.getSystemService(NotificationManager::class.java)!!
            // Channels exist only from Android 8. Creating a channel with an existing ID does not
            // fail, so this runs on every call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ID,
                        "Vuelve a conectarte",
                        NotificationManager.IMPORTANCE_HIGH,
                    ).apply {
                        description = "Avisa cuando Dorravex necesita volver a conectarte."
                    },
                )
            }

            val openApp = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK is required to start an activity from a non-activity context, and
                // CLEAR_TOP brings back an existing MainActivity instead of stacking another.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra("type", "tracking_recovery")
            }
            // FLAG_UPDATE_CURRENT reuses the PendingIntent for this request code and refreshes its
            // extras. FLAG_IMMUTABLE is required from Android 12.
            val pendingIntent = PendingIntent.getActivity(
                context,
                NOTIFICATION_ID,
                openApp,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            builder.setSmallIcon(R.drawable.ic_stat_dorravex)
            builder.setColor(0xFF176844.toInt())
            builder.setContentTitle("Te desconectaste")
            builder.setContentText("Toca aquí y vuelve a recibir carreras.")
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
            builder.setCategory(NotificationCompat.CATEGORY_STATUS)
            builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            builder.setAutoCancel(true)
            builder.setContentIntent(pendingIntent)
            val notification = builder.build()
            NotificationManagerCompat.from(context).notify(null, NOTIFICATION_ID, notification)
        }
    }
}
