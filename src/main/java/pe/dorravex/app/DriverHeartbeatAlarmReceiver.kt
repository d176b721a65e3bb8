/*
 * Keeps a self-rescheduling wake-up alarm that pings the driver service about every 4.5 minutes
 * while tracking runs. Each delivery schedules the next one, so the chain lasts only as long as
 * tracking stays on. Once tracking stops, the next delivery cancels the pending alarm and ends the
 * chain.
 */
package pe.dorravex.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import app.dorravex.TrackingState
import app.common.DriverServiceLauncher

class DriverHeartbeatAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (!TrackingState.isRunning(context)) {
            // The cancel matches the scheduled alarm only because request code 42,009 and the
            // intent are identical to those used when scheduling.
            context.getSystemService(AlarmManager::class.java)?.cancel(
                PendingIntent.getBroadcast(
                    context,
                    42_009,
                    Intent(context, DriverHeartbeatAlarmReceiver::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            return
        }
        // 270,000 ms is 4.5 minutes. setAndAllowWhileIdle lets the alarm fire during Doze, though
        // the system may delay it.
        context.getSystemService(AlarmManager::class.java)?.setAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + 270_000L,
            PendingIntent.getBroadcast(
                context,
                42_009,
                Intent(context, DriverHeartbeatAlarmReceiver::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        )
        if (TrackingState.isRunning(context)) {
            DriverServiceLauncher.startDriverService(context, "pe.dorravex.app.tracking.IDLE_HEARTBEAT")
        }
    }
}
