/*
 * Nudges the driver, while tracking runs, to exempt the app from battery optimization, and spaces
 * the nudges further apart once the driver has swiped them away several times. Power-save and
 * low-battery broadcasts go to sendReminder. It posts one notification: tapping it opens the
 * screen from buildBatterySettingsIntent, and dismissing it comes back here as
 * REMINDER_DISMISSED_ACTION. sendReminder and incrementDismissalCounter share a private
 * preferences file that holds the last reminder time and the dismissal count, so each send sees
 * every earlier dismissal.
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
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.dorravex.TrackingState

class BatteryOptimizationReceiver : BroadcastReceiver() {

    /**
     * Actions not matched below are ignored without any side effect.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            PowerManager.ACTION_POWER_SAVE_MODE_CHANGED,
            Intent.ACTION_BATTERY_LOW,
            -> sendReminder(context)

            REMINDER_DISMISSED_ACTION -> incrementDismissalCounter(context)

            // runCatching swallows a failure to start the settings activity, such as no activity
            // resolving, so a failed launch does not crash the receiver.
            OPEN_BATTERY_SETTINGS_ACTION -> runCatching {
                context.startActivity(buildBatterySettingsIntent(context))
            }
        }
    }

    private fun sendReminder(context: Context) {
        val powerManager = context.getSystemService(PowerManager::class.java)!!
        val exempted = powerManager.isIgnoringBatteryOptimizations(context.packageName)
        val preferences = reminderPreferences(context)
        val now = System.currentTimeMillis()
        val lastNotifiedAt = preferences.getLong("last_notified_at", 0)
        val dismissals = preferences.getInt("dismissals", 0)
        // Skips when tracking is off, the app is already exempt, the cooldown has not passed, or
        // notifications are not permitted on Android 13+. The cooldown is 24 h, or 7 days once
        // dismissals reach 3. With 3 dismissals and a reminder 2 days ago, 172,800,000 ms <
        // 604,800,000 ms, so nothing is posted. A stored 0 means no reminder yet, so the cooldown
        // does not hold back the first one.
        if (
            !TrackingState.isRunning(context) ||
            exempted ||
            (
                lastNotifiedAt > 0 &&
                    now - lastNotifiedAt < if (dismissals >= 3) WEEKLY_COOLDOWN_MS else DAILY_COOLDOWN_MS
                ) ||
            (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.POST_NOTIFICATIONS,
                    ) != PackageManager.PERMISSION_GRANTED
                )
        ) return

        // Notification channels exist only from Android 8, and creating one that already exists
        // changes nothing, so repeating this on every reminder just ensures it exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java)!!
                .createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ID,
                        "Batería y continuidad",
                        NotificationManager.IMPORTANCE_DEFAULT,
                    ),
                )
        }
        // Distinct request codes 8101 and 8102 keep the tap and delete pending intents apart.
        // FLAG_UPDATE_CURRENT refreshes an existing one instead of creating another.
        val settings = PendingIntent.getActivity(
            context,
            8101,
            buildBatterySettingsIntent(context),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Fires when the user swipes the reminder away, and feeds the dismissal count that
        // lengthens the cooldown.
        val dismissed = PendingIntent.getBroadcast(
            context,
            8102,
            Intent(context, BatteryOptimizationReceiver::class.java)
                .setAction(REMINDER_DISMISSED_ACTION),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // The fixed id 8100 makes a newer reminder replace an older one instead of stacking.
        NotificationManagerCompat.from(context).notify(
            8100,
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_dorravex)
                .setColor(0xFF176844.toInt())
                .setContentTitle("Mantén activas tus carreras")
                .setContentText("Para no perder carreras, toca aquí y elige «Sin restricciones».")
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText("Para no perder carreras, toca aquí y elige «Sin restricciones».")
                )
                .setContentIntent(settings)
                .setDeleteIntent(dismissed)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                .build(),
        )
        // The timestamp is written only after posting, so calls that return early do not restart
        // the cooldown.
        preferences.edit().putLong("last_notified_at", now).apply()
    }

    /**
     * A missing key reads as 0, so the first dismissal stores 1.
     */
    private fun incrementDismissalCounter(context: Context) {
        val preferences = reminderPreferences(context)
        preferences.edit()
            .putInt("dismissals", preferences.getInt("dismissals", 0) + 1)
            .apply()
    }

    private fun reminderPreferences(context: Context) =
        context.getSharedPreferences("dorravex_battery_reminder", Context.MODE_PRIVATE)

    companion object {
        const val REMINDER_DISMISSED_ACTION = "pe.dorravex.app.BATTERY_REMINDER_DISMISSED"
        const val OPEN_BATTERY_SETTINGS_ACTION = "pe.dorravex.app.OPEN_BATTERY_SETTINGS"
        private const val CHANNEL_ID = "dorravex_battery_v1"
        // 86,400,000 ms, so the weekly value below is 604,800,000 ms.
        private const val DAILY_COOLDOWN_MS = 24 * 60 * 60 * 1_000L
        private const val WEEKLY_COOLDOWN_MS = 7 * DAILY_COOLDOWN_MS

        // Prefers the system list of battery-optimization exemptions and falls back to the app's
        // details screen when nothing resolves it. NEW_TASK is added because the intent is started
        // from a receiver context or a pending intent, not from an activity.
        fun buildBatterySettingsIntent(context: Context): Intent {
            val exemptionIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            return (
                if (exemptionIntent.resolveActivity(context.packageManager) != null) {
                    exemptionIntent
                } else {
                    // Si nadie resuelve el intent de exención, se abren los detalles de la app.
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${context.packageName}"),
                    )
                }
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }
}
