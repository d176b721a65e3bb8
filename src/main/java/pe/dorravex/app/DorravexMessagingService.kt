/*
 * Handles incoming push messages for the driver. It filters by audience, turns a ride offer's
 * sender-side expiry into a local deadline, wakes the driver service and speaks the offer. It
 * forwards status-type payloads to the active plugin, then posts a notification whose channel, id,
 * tag and tap intent depend on the message type. Offers share one fixed id and tag, so a newer
 * offer replaces the older one and times out with its deadline. Token and installation-id
 * callbacks keep the installation id in the dorravex_push preferences and pass it to
 * PushTokenRegistrar.
 */
package pe.dorravex.app

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import core.ChannelSpec
import app.dorravex.OfferSpeech
import app.dorravex.PushTokenRegistrar
import app.dorravex.TrackingState
import app.notify.DriverNotifications
import app.common.DriverServiceLauncher
import kotlin.math.min

class DorravexMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val dataPayload = message.data
        val audience = dataPayload["audience"].orEmpty()
        // A blank audience is accepted, and any audience other than driver drops the message.
        if (audience.isNotBlank() && audience != "driver") return
        val type = dataPayload["type"].orEmpty()
        val requiresLocalValidation = type == "ride_offer" || type == "ride_offer_batch"

        // Offers are ignored entirely when tracking is off, including the notification below.
        if (requiresLocalValidation && !TrackingState.isRunning(applicationContext)) return

        val receivedAtMs = System.currentTimeMillis()
        val expiresAtMs = dataPayload["expiresAtMs"]?.toLongOrNull()
        // A sentTime of 0 or less is treated as unknown and replaced by receipt time, so the
        // window becomes expiresAtMs minus receipt time.
        val sentAtMs = message.sentTime
            .takeIf { it > 0 }
            ?: receivedAtMs
        // The window is measured between two sender timestamps and restarted at local receipt, so
        // a device clock offset does not move the deadline; it is clamped to 0–10 minutes.
        // Example: sent 1,000,000, expiresAtMs 1,030,000 and received at local 5,000,000 give a
        // local deadline of 5,030,000.
        val localExpiresAtMs = expiresAtMs
            ?.let { serverExpiresAtMs ->
                receivedAtMs + (serverExpiresAtMs - sentAtMs).coerceIn(0L, 10 * 60 * 1_000L)
            }
        // Adds the deadline as a string so the plugin and the tap intent carry it too; without
        // expiresAtMs the payload passes through unchanged.
        val payload = localExpiresAtMs?.let { expirationMs ->
            dataPayload.plus("localExpiresAtMs" to expirationMs.toString())
        } ?: dataPayload
        // The deadline must be strictly after receipt, so a window clamped to 0 marks the offer
        // stale. An offer with no expiresAtMs still counts as valid here, but the notification
        // step drops it later because remainingMs is null.
        val isValidOffer = localExpiresAtMs?.let { it > receivedAtMs } ?: requiresLocalValidation
        if (requiresLocalValidation && isValidOffer) {
            if (TrackingState.isRunning(applicationContext)) {
                DriverServiceLauncher.startDriverService(applicationContext, "pe.dorravex.app.tracking.OFFER_REFRESH")
            }
            val spokenText = dataPayload["spokenText"].orEmpty()
            val offerId = dataPayload["offerId"].orEmpty()
            if (spokenText.isNotBlank() && offerId.isNotBlank()) {
                // Long.MAX_VALUE is passed only when the offer carries no expiresAtMs.
                OfferSpeech.announceOffer(
                    applicationContext = applicationContext,
                    offerId = offerId,
                    spokenText = spokenText,
                    expiresAtMs = localExpiresAtMs ?: Long.MAX_VALUE,
                )
            }
        }

        if (
            type.startsWith("driver_status_") ||
            type == "ride_cancelled" ||
            type == "demand_alert"
        ) {
            // When no active plugin is available, this payload reaches the app only through the
            // notification below, if one is posted.
            DorravexNativePlugin.activePlugin?.get()?.let { plugin ->
                // Entrega el payload al plugin activo desde el hilo de UI.
                plugin.activity.runOnUiThread { plugin.dispatchPushData(payload) }
            }
        }

        val title = message.notification?.title ?: dataPayload["title"] ?: "Dorravex"
        // Without a body in either the notification or the data, nothing is posted. The title
        // falls back to Dorravex.
        val body = message.notification?.body ?: dataPayload["body"] ?: return
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) return

        val requiresDecision = (
            type == "ride_offer" || type == "ride_offer_batch"
            )
        // Remaining time is measured again here, after the service start and speech, so it can be
        // shorter than at receipt.
        val remainingMs = localExpiresAtMs?.minus(System.currentTimeMillis())
        if (requiresDecision && (remainingMs == null || remainingMs <= 0)) return

        // Branches are checked in order, so ride_offer never reaches the ride_ prefix branch, and
        // a type such as ride_sos lands on the safety channel.
        val channel = when {
            type == "ride_offer" || type == "ride_offer_batch" ->
                ChannelSpec(
                    priority = NotificationCompat.PRIORITY_HIGH,
                    channelId = DriverNotifications.OFFERS_CHANNEL_ID,
                    category = NotificationCompat.CATEGORY_CALL,
                )
            type == "demand_alert" ->
                ChannelSpec(
                    priority = NotificationCompat.PRIORITY_HIGH,
                    channelId = DriverNotifications.OFFERS_CHANNEL_ID,
                    category = NotificationCompat.CATEGORY_MESSAGE,
                )
            type.contains("sos") ->
                ChannelSpec(
                    priority = NotificationCompat.PRIORITY_MAX,
                    channelId = DriverNotifications.SAFETY_CHANNEL_ID,
                    category = NotificationCompat.CATEGORY_ALARM,
                )
            type.startsWith("ride_") || type == "driver_arrived" ->
                ChannelSpec(
                    priority = NotificationCompat.PRIORITY_HIGH,
                    channelId = DriverNotifications.RIDES_CHANNEL_ID,
                    category = NotificationCompat.CATEGORY_MESSAGE,
                )
            else -> ChannelSpec(
                priority = NotificationCompat.PRIORITY_DEFAULT,
                channelId = DriverNotifications.GENERAL_CHANNEL_ID,
                category = NotificationCompat.CATEGORY_STATUS,
            )
        }
        // Channels must exist before posting, because on Android 8+ a notification for a missing
        // channel is not shown.
        DriverNotifications.createChannels(this)

        // Offers use the fixed id 41,001, so each new offer replaces the last. Other messages hash
        // the first present of message id, data messageId, offerId or body, so a repeated message
        // updates its own notification.
        val notificationId = if (requiresDecision) {
            41_001
        } else {
            message.messageId
                ?: message.data["messageId"]
                ?: message.data["offerId"]
                ?: body
        }.hashCode()
        // The tag pairs with the id: offers share ride_offers and SOS types share safety. Other
        // messages use ride_ plus the rideId, or the type string when there is no rideId.
        val notificationTag = when {
            requiresDecision -> "ride_offers"
            type.contains("sos") -> "safety"
            else -> message.data["rideId"]?.let { "ride_$it" } ?: type
        }
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity. Every payload entry is copied
        // as an extra, along with the nonce, tag and id.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            payload.forEach { (key, value) -> putExtra(key, value) }
            putExtra("dorravexPushNonce", DriverNotifications.pushNonce(this@DorravexMessagingService))
            putExtra("dorravexNotificationTag", notificationTag)
            putExtra("dorravexNotificationId", notificationId)
        }
        // The request code follows the same split, so all offer taps share one pending intent
        // whose extras FLAG_UPDATE_CURRENT replaces with the latest offer.
        val requestCode = if (requiresDecision) {
            41_001
        } else {
            message.messageId?.hashCode() ?: body.hashCode()
        }
        val contentIntent = PendingIntent.getActivity(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, channel.channelId)
            .setSmallIcon(R.drawable.ic_stat_dorravex)
            .setColor(0xFF176844.toInt())
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(channel.priority)
            .setCategory(channel.category)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .setGroup(message.data["rideId"]?.let { "dorravex_ride_$it" } ?: "dorravex_$type")
        // The connect action carries the same extras plus action=connect. XORing with a fixed
        // nonzero constant makes its request code always differ from the content intent's, so the
        // two pending intents do not overwrite each other.
        if (type == "demand_alert") {
            val connectIntent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                payload.forEach { (key, value) -> putExtra(key, value) }
                putExtra("action", "connect")
                putExtra("dorravexPushNonce", DriverNotifications.pushNonce(this@DorravexMessagingService))
                putExtra("dorravexNotificationTag", notificationTag)
                putExtra("dorravexNotificationId", notificationId)
            }
            notification.addAction(
                0,
                "Conectarme",
                PendingIntent.getActivity(
                    this,
                    requestCode xor 0x434F_4E4E,
                    connectIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
        }
        // Offer notifications time out at the earlier of 45 s or the deadline; for example, with
        // 12,000 ms left the timeout is 12,000 ms.
        if (requiresDecision) {
            notification.setSound(DriverNotifications.offerSoundUri(this@DorravexMessagingService))
            notification.setVibrate(longArrayOf(0, 220, 120, 280))
            notification.setTimeoutAfter(min(45_000L, remainingMs ?: 45_000L))
        }
        val built = notification.build()
        // A posted notification replaces an earlier one only when both tag and id match.
        NotificationManagerCompat.from(this).notify(notificationTag, notificationId, built)
    }

    /**
     * Without a stored installation id, registration waits until the user signs in; otherwise the
     * new token is registered with the stored id.
     */
    override fun onNewToken(token: String) {
        val application = applicationContext
        val installationId = application
            .getSharedPreferences("dorravex_push", MODE_PRIVATE)
            .getString("installation_id", null)
        if (installationId.isNullOrBlank()) {
            PushTokenRegistrar.registerWhenSignedIn(application, forceTokenRefresh = false)
        } else {
            PushTokenRegistrar.register(application, installationId)
        }
    }

    /**
     * Stores the installation id before registering, so a later onNewToken can register with it
     * directly.
     */
    override fun e(installationId: String) {
        val application = applicationContext
        application
            .getSharedPreferences("dorravex_push", MODE_PRIVATE)
            .edit()
            .putString("installation_id", installationId)
            .apply()
        PushTokenRegistrar.register(application, installationId)
    }

    /**
     * With the id removed, the next onNewToken falls back to registerWhenSignedIn.
     */
    override fun f(installationId: String) {
        getSharedPreferences("dorravex_push", MODE_PRIVATE)
            .edit()
            .remove("installation_id")
            .apply()
    }

    companion object {
        @JvmField
        val offerChannelIds = listOf(
            "dorravex_offers_v1",
            "dorravex_offers_taxi_v2",
        )
    }
}
