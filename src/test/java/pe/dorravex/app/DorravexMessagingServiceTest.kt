/*
 * Delivers push messages to the messaging service the way the push host would and checks the
 * results. These are the tracking refresh, the posted notifications with their channels, tags and
 * intents, the spoken offer, events to the page plugin, and push token registration. Messages
 * arrive as MESSAGING_EVENT intents built by [deliver], and the tracking fixture supplies the app,
 * notifications, backend and a settle step that lets queued work run. Offers carry the server's
 * sent time and expiry so the tests can check how the expiry is moved onto the device clock.
 */
package pe.dorravex.app

import android.app.Notification
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import app.dorravex.OfferSpeech
import app.dorravex.PushTokenRegistrar
import app.notify.DriverNotifications
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DorravexMessagingServiceTest {
    private val t = TrackingFixture()
    /**
     * Read once per test; each offer's sent and expiry times are built from it.
     */
    private val now = System.currentTimeMillis()

    @Before
    fun freshProcess() {
        // OfferSpeech is a process-wide object; each test starts as a new process would.
        OfferSpeech.tts = null
        OfferSpeech.offerResult = null
        OfferSpeech.speechId = null
        OfferSpeech.focusHeld = false
    }

    /** The push host starts the service with a MESSAGING_EVENT intent that carries the message. */
    private fun deliver(vararg extras: Pair<String, Any>) {
        val intent = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setClass(t.app, DorravexMessagingService::class.java)
        // Only Long values keep their type, which google.sent_time needs; everything else,
        // expiresAtMs included, goes in as a string.
        for ((key, value) in extras) if (value is Long) intent.putExtra(key, value) else intent.putExtra(key, value.toString())
        // startCommand hands the intent to the service as a real start would; settle then lets its
        // posted work finish.
        Robolectric.buildService(DorravexMessagingService::class.java, intent).create().startCommand(0, 1)
        t.settle()
    }

    /**
     * For example, expiresInMs 30_000 puts the server's expiry 25 s from now on the device clock,
     * but 30 s after sending.
     */
    private fun offer(id: String, expiresInMs: Long, vararg more: Pair<String, Any>) = deliver(
        "type" to "ride_offer", "offerId" to id, "spokenText" to "Carrera a Miraflores",
        // Sent 5 s ago by the server's clock; the device's clock may differ.
        "google.sent_time" to now - 5_000, "expiresAtMs" to (now - 5_000 + expiresInMs).toString(),
        "gcm.notification.title" to "Nueva carrera", "gcm.notification.body" to "Miraflores, 4 km", *more,
    )

    private fun spoken() = OfferSpeech.tts?.let { shadowOf(it).spokenTextList } ?: emptyList<String>()

    private fun posted(tag: String, id: Int): Notification? = t.notifications.getNotification(tag, id)

    @Test
    fun aValidOfferRefreshesTrackingRingsAndIsSpoken() {
        t.command("pe.dorravex.app.tracking.START", "mode" to "available")
        // Counted after START so the assertion below sees only the request the offer causes.
        val gpsRequests = t.gpsRequests().size

        offer("of-1", 30_000)

        // OFFER_REFRESH reaches the running service, which asks a fresh fix.
        assertEquals(gpsRequests + 1, t.gpsRequests().size)
        val n = posted("ride_offers", 41_001)!!
        assertEquals("dorravex_offers_taxi_v3", n.channelId)
        assertEquals(Notification.CATEGORY_CALL, n.category)
        // The server allowed 30 s from sending, and the timeout falls in the second below that to
        // leave room for test time.
        assertTrue(n.timeoutAfter in 29_000..30_000)
        val extras = shadowOf(n.contentIntent).savedIntent
        // The expiry is rebased from the server's 30 s left onto the device clock.
        assertTrue(extras.getStringExtra("localExpiresAtMs")!!.toLong() - now in 30_000..31_000)
        assertEquals(DriverNotifications.pushNonce(t.app), extras.getStringExtra("dorravexPushNonce"))
        assertEquals("of-1", extras.getStringExtra("offerId"))

        // The engine starts for the first offer, which waits for it, then is spoken with focus.
        val tts = OfferSpeech.tts!!
        assertEquals(emptyList<String>(), spoken())
        // Reporting a successful init releases the waiting offer, and idling the main looper lets
        // it be spoken.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Carrera a Miraflores"), spoken())
        // Once spoken, the offer lets go of audio focus.
        assertNull(OfferSpeech.speechId)
        assertFalse(OfferSpeech.focusHeld)
    }

    @Test
    fun messagesForOthersExpiredOffersAndOffersWhileOffAreDropped() {
        offer("of-off", 30_000)
        // With tracking off, an offer starts no service.
        assertNull(shadowOf(t.app).nextStartedService)

        t.command("pe.dorravex.app.tracking.START", "mode" to "available")
        val gpsRequests = t.gpsRequests().size
        // Addressed to passengers, so a driver app drops it.
        deliver("audience" to "passenger", "type" to "ride_cancelled", "body" to "Tu conductor canceló")
        // The server's expiry came before it sent the offer.
        offer("of-late", -1_000)

        // Neither dropped message asked for a fix or posted anything besides the tracking
        // notification, and no speech engine was created.
        assertEquals(gpsRequests, t.gpsRequests().size)
        assertEquals(emptyList<Notification>(), t.notifications.allNotifications.filter { it.channelId != "dorravex_tracking_v1" })
        assertNull(OfferSpeech.tts)
    }

    @Test
    fun anOfferParkedUntilTheEngineIsReadyIsDroppedWhenItExpires() {
        t.command("pe.dorravex.app.tracking.START", "mode" to "available")
        offer("of-2", 3_000)
        // Moves the fixture's time past the offer's 3 s expiry before the engine becomes ready.
        t.advance(4)
        shadowOf(OfferSpeech.tts!!).onInitListener.onInit(TextToSpeech.SUCCESS)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), spoken())
        assertNull(OfferSpeech.offerResult)
    }

    @Test
    fun statusPushesReachThePageAndDemandAlertsOfferToConnect() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val plugin = DorravexNativePlugin.activePlugin!!.get()!!

        deliver("type" to "demand_alert", "zone" to "Miraflores", "body" to "Alta demanda cerca", "google.message_id" to "m-9")

        val event = plugin.sentEvents.single()
        assertEquals("pushData", event.name)
        assertEquals("Miraflores", event.data.getString("zone"))
        // The event is kept until the page consumes it, so a page that loads later still gets the
        // push.
        assertTrue(event.retainUntilConsumed)
        // Non-offer alerts are tagged by type and use the hash of the message id as their id.
        val n = posted("demand_alert", "m-9".hashCode())!!
        assertEquals("dorravex_offers_taxi_v3", n.channelId)
        assertEquals("Dorravex", n.extras.getString(Notification.EXTRA_TITLE))
        val connect = n.actions.single()
        assertEquals("Conectarme", connect.title)
        assertEquals("connect", shadowOf(connect.actionIntent).savedIntent.getStringExtra("action"))
        // The request code comes from the notification id by a fixed xor, so each alert's action
        // gets its own code.
        assertEquals("m-9".hashCode() xor 0x434F_4E4E, shadowOf(connect.actionIntent).requestCode)
    }

    @Test
    fun eachTypePostsOnItsChannelWithItsTagAndGroup() {
        deliver("type" to "driver_sos_ack", "body" to "Ayuda en camino", "google.message_id" to "s")
        deliver("type" to "ride_started", "rideId" to "r-1", "body" to "Viaje iniciado", "google.message_id" to "r")
        deliver("type" to "driver_status_online", "body" to "Estás en línea", "google.message_id" to "g")

        val sos = posted("safety", "s".hashCode())!!
        // SOS acknowledgements go to the safety tag and channel as alarms. Ride messages are
        // tagged and grouped by ride id, and other types by their own type name.
        assertEquals("dorravex_safety_v1" to Notification.CATEGORY_ALARM, sos.channelId to sos.category)
        val ride = posted("ride_r-1", "r".hashCode())!!
        assertEquals("dorravex_rides_v1" to "dorravex_ride_r-1", ride.channelId to ride.group)
        val general = posted("driver_status_online", "g".hashCode())!!
        assertEquals("dorravex_general_v1" to "dorravex_driver_status_online", general.channelId to general.group)
    }

    @Test
    fun theInstallationIsRegisteredOnceWithinSixHoursAndAgainAfterItIsDeleted() {
        val service = Robolectric.buildService(DorravexMessagingService::class.java).create().get()
        val calls = t.backend.calls
        service.e("inst-1")
        t.settle()
        val sent = calls.single().data
        assertEquals("registerPushToken", calls.single().name)
        assertEquals(mapOf("installationId" to "inst-1", "platform" to "android", "distribution" to "direct", "buildNumber" to "105"),
            sent.filterKeys { it in setOf("installationId", "platform", "distribution", "buildNumber") })

        // A new token for the stored installation is answered from the cache.
        val newToken = Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "tok-2")
        Robolectric.buildService(DorravexMessagingService::class.java, newToken).create().startCommand(0, 2)
        t.settle()
        // Within six hours of the last registration, the same installation is not sent again.
        assertEquals(1, calls.size)

        PushTokenRegistrar.unregister(t.app)
        t.settle()
        assertEquals("unregisterPushToken", calls.last().name)
        // Unregistering leaves the driver with no stored tokens in the backend fake.
        assertEquals(emptyMap<String, Any>(), t.backend.pushTokens["driver-7"])

        // With the installation deleted, the next token goes through sign-in and the host's token.
        service.f("inst-1")
        Robolectric.buildService(DorravexMessagingService::class.java, newToken).create().startCommand(0, 3)
        // The token the push host hands out, which the new registration is expected to send in
        // place of the installation id.
        val token = FirebaseMessaging.getInstance().token.result
        // Polls for up to about 2 s, settling each time, because the sign-in and token fetch
        // finish asynchronously.
        repeat(100) { if (calls.size < 3) Thread.sleep(20).also { t.settle() } }
        assertEquals("registerPushToken" to token, calls.last().name to calls.last().data["installationId"])
    }
}
