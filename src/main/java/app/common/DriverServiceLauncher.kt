/*
 * Starts, redirects and stops the driver location foreground service. If a live service instance
 * is in the foreground and not stopping, commands go straight to its handleCommand through its
 * main handler. Otherwise a foreground-service start is attempted, and any exception from that
 * start is recorded in Crashlytics. cancelHeartbeat cancels the heartbeat alarm and clears
 * tracking state. It then lets a live instance stop itself, or, with none running, queues a sync
 * when a stop must be reported.
 */
package app.common

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import app.dorravex.DestinationContext
import app.dorravex.LocationSyncScheduler
import app.dorravex.TrackingState
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pe.dorravex.app.DriverHeartbeatAlarmReceiver
import pe.dorravex.app.DriverLocationService

object DriverServiceLauncher {
    /**
     * If there is no usable instance and the start throws, the action is not retried;
     * enqueueLocationSync is called with false instead.
     */
    fun startDriverService(context: Context, action: String) {
        // Reuse a running foreground instance instead of starting the service again.
        val live = DriverLocationService.instance
        if (live != null && !live.stopping && live.foreground) {
            live.mainHandler.post {
                // stopping is checked again because the instance may begin stopping before the
                // posted block runs.
                if (!live.stopping) live.handleCommand(Intent(context, DriverLocationService::class.java).setAction(action))
            }
            return
        }
        val intent = Intent(context, DriverLocationService::class.java).setAction(action)
        // startForegroundService can throw when the platform refuses the start, and the
        // exception's class name is stored under the fgs_start_denied key.
        runCatching {
            ContextCompat.startForegroundService(context, intent)
        }.onFailure { error ->
            FirebaseCrashlytics.getInstance().apply {
                setCustomKey("fgs_start_denied", error::class.java.simpleName)
                recordException(error)
            }
            LocationSyncScheduler.enqueueLocationSync(context, false)
        }
    }

    /**
     * The PendingIntent must match the one that set the alarm, with the same receiver intent and
     * request code, or cancel finds no alarm to remove.
     */
    fun cancelHeartbeat(context: Context, reportStop: Boolean) {
        val appContext = context.applicationContext
        val alarmManager = appContext.getSystemService(AlarmManager::class.java)
        if (alarmManager != null) {
            val alarm = PendingIntent.getBroadcast(
                appContext,
                // request code of the heartbeat alarm
                42009,
                Intent(appContext, DriverHeartbeatAlarmReceiver::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            alarmManager.cancel(alarm)
        }
        // Tracking state is stopped before any instance is told, so it is cleared even when no
        // service instance exists.
        TrackingState.stopTracking(appContext, reportStop)
        val live = DriverLocationService.instance
        if (live != null && !live.stopping) {
            // A running instance finishes the stop on its own handler.
            live.mainHandler.post { live.stopTracking(reportStop) }
            return
        }
        // With no live instance to finish the stop, a reported stop goes out through a sync job
        // enqueued with true.
        if (reportStop) {
            LocationSyncScheduler.enqueueLocationSync(appContext, true)
        }
    }

    /**
     * Returns true when the intent was posted to a live instance or the start call did not throw,
     * and false only when the start threw.
     */
    fun startRideService(
        context: Context,
        action: String,
        mode: String? = null,
        rideId: String? = null,
        destination: DestinationContext? = null,
    ): Boolean {
        val appContext = context.applicationContext
        val intent = Intent(appContext, DriverLocationService::class.java)
            .setAction(action)
            .putExtra("mode", mode)
            .putExtra("rideId", rideId)
        // Latitude and longitude extras are added only when non-null, so the service may get the
        // key without coordinates.
        if (destination != null) {
            intent.putExtra("destinationKey", destination.key)
            destination.latitude?.let { intent.putExtra("destinationLat", it) }
            destination.longitude?.let { intent.putExtra("destinationLng", it) }
        }
        val live = DriverLocationService.instance
        if (live != null && !live.stopping && live.foreground) {
            // Hand the intent to the running instance instead of starting the service again.
            live.mainHandler.post { live.handleCommand(intent) }
            return true
        }
        return startServiceSafely(appContext, intent)
    }

    /**
     * Uses the same start call and Crashlytics reporting as startDriverService, but returns the
     * outcome as a Boolean instead of queuing a sync.
     */
    fun startServiceSafely(context: Context, intent: Intent): Boolean {
        return runCatching {
            ContextCompat.startForegroundService(context, intent)
            true
        }.getOrElse { error ->
            FirebaseCrashlytics.getInstance().apply {
                setCustomKey("fgs_start_denied", error::class.java.simpleName)
                recordException(error)
            }
            false
        }
    }
}
