/*
 * Posts a driver alert on the rides channel, and silently skips it on Android 13 or later when
 * notification permission is not granted. Every alert uses one notification id, so alerts with
 * different keys show side by side while the same key replaces itself.
 */
package tracking

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.notify.DriverNotifications
import pe.dorravex.app.R

/**
 * Alerts the driver with a heads-up notification. The key tags it, so a repeat of the same alert
 * replaces it; a positive timeout removes it after that many milliseconds.
 */
object DriverAlerts {
    /**
     * Shared by all alerts; the key tag, not this id, tells them apart.
     */
    private const val ALERT_NOTIFICATION_ID = 1402

    fun show(context: Context, key: String, message: String, timeoutMs: Long) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // Makes sure the channel exists before posting to it, since a notification on a missing
        // channel is not shown.
        DriverNotifications.createChannels(context)
        val builder = NotificationCompat.Builder(context, DriverNotifications.RIDES_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_dorravex)
            .setColor(0xFF176844.toInt())
            .setContentTitle("Dorravex")
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
            .setAutoCancel(true)
        // A timeout of zero or less keeps the alert until it is dismissed or tapped.
        if (timeoutMs > 0L) builder.setTimeoutAfter(timeoutMs)
        NotificationManagerCompat.from(context).notify(key, ALERT_NOTIFICATION_ID, builder.build())
    }
}
