/*
 * Drives the tracking service under Robolectric through a shared TrackingFixture, then checks what
 * each intent command, GPS fix and backend reply leaves behind. Each test sends commands and fixes
 * through the fixture. It then reads TrackingState, the fixture's preferences, the queue database,
 * GPS requests, notifications and the events the plugin sent. Tests that read page events call
 * `page()` first, so the plugin exists before the fixes arrive. Time moves only through the
 * fixture, by `advance` or by the `after` argument of `fix`, so the order of calls sets every
 * timestamp the assertions depend on.
 */
package pe.dorravex.app

import android.app.Service
import app.dorravex.LocationQueueDb
import app.dorravex.TrackingState
import com.getcapacitor.Plugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DriverLocationServiceTest {
    /**
     * JUnit creates a new instance for each test, so every test starts from its own app, service,
     * preferences and backend.
     */
    private val t = TrackingFixture()
    /**
     * The start action that most tests reuse; the other actions are written inline.
     */
    private val start = "pe.dorravex.app.tracking.START"

    /**
     * The controller is built for every test but set up only by `page()`, so tests that never call
     * it run without the activity.
     */
    private val screen = Robolectric.buildActivity(MainActivity::class.java)

    /** The web page, with the app's plugin loaded and visible. */
    private fun page(): Plugin {
        // Setting up the activity leaves the plugin reachable through
        // `DorravexNativePlugin.activePlugin`; the two `!!` make the test fail at once if no
        // plugin was registered.
        screen.setup()
        return DorravexNativePlugin.activePlugin!!.get()!!
    }

    /**
     * Returns the payloads of all events with one name, in the order the plugin sent them, so
     * `.single()` and `.size` count sends.
     */
    private fun events(page: Plugin, name: String) = page.sentEvents.filter { it.name == name }.map { it.data }

    @Test
    fun commandsStartUpdateRefreshResumeAndStopTracking() {
        // Starting returns sticky and posts the foreground notification id the test expects;
        // available mode asks the GPS for one stream at 10 s.
        assertEquals(Service.START_STICKY, t.command(start, "mode" to "available"))
        assertEquals(1401, shadowOf(t.service).lastForegroundNotificationId)
        assertTrue(TrackingState.isRunning(t.app))
        assertEquals(10_000L, t.gpsRequests().single().intervalMillis)

        // With an empty destination key, the stored key is built from the ride id and the
        // coordinates at five decimals, so -12.05 becomes "-12.05000". The GPS stream is replaced
        // by one at 1 s rather than added.
        t.command(
            "pe.dorravex.app.tracking.UPDATE",
            "mode" to "in_trip", "rideId" to "r1",
            "destinationKey" to "", "destinationLat" to -12.05, "destinationLng" to -77.04,
        )
        assertEquals("in_trip", TrackingState.getMode(t.app))
        assertEquals("r1:destino:-12.05000,-77.04000", t.prefs.getString("destination_key", null))
        assertEquals(1_000L, t.gpsRequests().single().intervalMillis)

        // A refresh asks the GPS for one fresh fix on top of the running updates.
        assertEquals(Service.START_STICKY, t.command("pe.dorravex.app.tracking.OFFER_REFRESH"))
        assertEquals(2, t.gpsRequests().size)
        // A sticky restart (no intent) resumes the stored mode and ride.
        assertEquals(Service.START_STICKY, t.command(null))
        assertEquals("r1", TrackingState.getRideId(t.app))

        // Stop returns not-sticky and undoes what start set up: the mode goes back to offline, the
        // destination key is removed, GPS requests are cancelled, the foreground is dropped and
        // the service stops itself.
        assertEquals(Service.START_NOT_STICKY, t.command("pe.dorravex.app.tracking.STOP"))
        assertFalse(TrackingState.isRunning(t.app))
        assertEquals("offline", TrackingState.getMode(t.app))
        assertNull(t.prefs.getString("destination_key", null))
        assertTrue(t.gpsRequests().isEmpty())
        assertTrue(shadowOf(t.service).isForegroundStopped)
        assertTrue(shadowOf(t.service).isStoppedBySelf)
    }

    @Test
    fun anUnsupportedModeStopsTracking() {
        t.command(start, "mode" to "available")
        // An unknown mode on a running service is treated as a stop, not kept as a new mode.
        assertEquals(Service.START_NOT_STICKY, t.command(start, "mode" to "parked"))
        assertFalse(TrackingState.isRunning(t.app))
        assertTrue(shadowOf(t.service).isStoppedBySelf)
    }

    @Test
    fun eachFixIsValidatedQueuedAndShownToThePage() {
        val page = page()
        // Offline, so the fix stays in the queue and the backend is never called.
        t.setOnline(false)
        t.command(start, "mode" to "available")
        t.deliver(t.fix(-12.0464, -77.0428))

        // `use` closes the database right after reading the newest row.
        val row = LocationQueueDb(t.app).use { it.latestSample()!! }
        assertEquals(1L, row.sequence)
        assertEquals(-12.0464, row.latitude, 1e-9)
        assertEquals(1L, t.prefs.getLong("sequence", 0))
        // 6 m is the accuracy `fix` gives when none is passed.
        assertEquals(6f, t.prefs.getFloat("last_accuracy_m", 0f))
        // The longitude is stored as the raw bits of the double in a long preference, so it is
        // read back with `Double.fromBits`.
        assertEquals(-77.0428, Double.fromBits(t.prefs.getLong("last_longitude", 0)), 1e-9)
        val sample = events(page, "trackingSample").single()
        assertEquals(1L, sample.getLong("sequence"))
        assertEquals("available", sample.getString("mode"))

        // A fix 900 m off is counted as rejected and neither queued nor shown.
        t.deliver(t.fix(-12.0465, -77.0428, after = 6).apply { accuracy = 900f })
        assertEquals(1, t.prefs.getInt("rejected_sample_count", 0))
        assertEquals("poor_accuracy", t.prefs.getString("last_rejection_reason", null))
        assertEquals(1, t.queued)
        assertEquals(1, events(page, "trackingSample").size)

        // A quiet minute adds only the heartbeat 15 s after the start; no fresh fix stays asked.
        t.advance(60)
        // Sequence 2 is the heartbeat, one past the single accepted fix, so the rejected fix took
        // no sequence number; the one remaining request is the continuous stream.
        assertEquals(2L, t.prefs.getLong("sequence", 0))
        assertEquals(1, t.gpsRequests().size)
    }

    @Test
    fun arrivalNeedsTwentyContinuousSecondsNearAndStoppedThenLeavingIsReported() {
        val page = page()
        t.command(
            start, "mode" to "in_trip", "rideId" to "r1",
            "destinationKey" to "casa", "destinationLat" to -12.1, "destinationLng" to -77.0,
        )
        // Fixes from 100 s ago up to now: the near window starts only with good accuracy, breaks
        // when the driver moves on, and needs 20 s.
        fun at(ageSeconds: Long, lat: Double, accuracy: Float = 5f, speed: Float = 0.5f) =
            t.deliver(t.fix(lat, -77.0, accuracy, speed, ageSeconds))
        // Worked trace: the 60 m fix starts no window, and the fix at 98 s starts one. Moving at 3
        // m/s at 88 s breaks it. It restarts at 86 s, about 33 m from the destination (0.0003
        // degrees of latitude). At 67 s it is only 19 s old, and at 66 s it reaches 20 s, which
        // fires one arrival event, a notification and the reached status.
        at(100, -12.1, accuracy = 60f)
        assertFalse(t.prefs.contains("arrival_near_since_ms"))
        at(98, -12.1)
        at(88, -12.1, speed = 3f)
        assertFalse(t.prefs.contains("arrival_near_since_ms"))
        at(86, -12.1003)
        at(67, -12.1003)
        assertTrue(events(page, "destinationArrival").isEmpty())
        at(66, -12.1003)
        val reached = events(page, "destinationArrival").single()
        assertEquals("reached", reached.getString("state"))
        assertEquals("casa", reached.getString("destinationKey"))
        assertNotNull(t.notifications.getNotification("destino-casa", 1402))
        assertEquals("reached", TrackingState.buildStatus(t.app).getString("destinationArrivalState"))

        // About 280 m out the state stays reached and no new event is sent. About 440 m out the
        // driver is reported as having left, with a second notification under its own tag and the
        // reminder flag set.
        at(46, -12.1025)
        assertEquals(1, events(page, "destinationArrival").size)
        at(26, -12.104)
        assertEquals("left", events(page, "destinationArrival").last().getString("state"))
        assertNotNull(t.notifications.getNotification("destino-lejos-casa", 1402))
        assertTrue(t.prefs.getBoolean("arrival_left_reminded", false))
    }

    /**
     * Only backend calls marked live count as live sends; queued uploads go through the same
     * backend.
     */
    private fun liveCalls() = t.backend.calls.filter { it.data["live"] == true }.map { it.data }

    @Test
    fun aRideSendsSamplesLiveAndHandlesTheBackendsAnswers() {
        // The fixture is online by default, so the first in-trip fix is sent live at once with the
        // ride id and its sequence number.
        t.command(start, "mode" to "in_trip", "rideId" to "r1")
        t.deliver(t.fix(-12.0, -77.0))
        val first = liveCalls().single()
        assertEquals("r1", first["rideId"])
        assertEquals(1L, (first["sample"] as Map<*, *>)["sequence"])
        assertNotNull(t.prefs.getString("last_live_sent_at", null))

        // While the backend is down the send fails as unavailable, and the sample is sent again
        // after the backoff.
        t.backend.down = true
        // This fix comes 3 s after the last one; the failed send is retried after 3 more seconds,
        // which resends sequence 2 and brings the total to exactly two live calls.
        t.deliver(t.fix(-12.0003, -77.0, after = 3))
        assertEquals("unavailable", t.prefs.getString("last_live_error", null))
        t.backend.down = false
        t.advance(3)
        assertEquals(2L, (liveCalls().last()["sample"] as Map<*, *>)["sequence"])
        assertEquals(2, liveCalls().size)

        // Once the dispatcher closes the ride, the backend says so and live sends stop.
        t.backend.closeRide("r1")
        // The first fix after closing still makes a live call, and its answer reports the closure;
        // the next fix makes none.
        t.deliver(t.fix(-12.0006, -77.0, after = 3))
        assertEquals(3, liveCalls().size)
        t.deliver(t.fix(-12.0009, -77.0, after = 3))
        assertEquals(3, liveCalls().size)
        // The ride's samples also reach the queued upload within 30 s.
        t.advance(30)
        assertEquals(0, t.queued)
    }

    /**
     * Calls that name `after` use this extension. It advances the fixture first and then builds
     * the fix at the new time, so successive fixes are `after` seconds apart.
     */
    private fun TrackingFixture.fix(lat: Double, lng: Double, after: Long) = also { advance(after) }.fix(lat, lng)

    @Test
    fun queuedSamplesUploadThroughTheWorkerOnceOnlineAndRetryWhenRefused() {
        // Offline from the start, so both fixes are queued and the backend sees no call of any
        // kind.
        t.setOnline(false)
        t.command(start, "mode" to "available")
        t.deliver(t.fix(-12.0, -77.0))
        t.deliver(t.fix(-12.001, -77.0, after = 12))
        assertEquals(2, t.queued)
        assertTrue(t.backend.calls.isEmpty())

        // Coming online runs the upload worker: the queue empties and the backend holds every
        // sequence number from 1 up to the current counter.
        t.setOnline(true)
        assertEquals(0, t.queued)
        assertEquals((1L..t.prefs.getLong("sequence", 0)).toSet(), t.backend.samples["driver-7"]!!.keys)
        assertNotNull(t.prefs.getString("last_upload_at", null))

        // A refused upload is retried after the worker's backoff.
        t.backend.down = true
        // Advancing 10 s lets the worker try and fail. The error and the failure count stay until
        // an attempt 30 s later succeeds and resets both.
        t.deliver(t.fix(-12.002, -77.0, after = 12))
        t.advance(10)
        assertEquals("unavailable", t.prefs.getString("last_sync_error", null))
        assertTrue(t.prefs.getInt("consecutive_sync_failures", 0) >= 1)
        assertTrue(t.queued > 0)
        t.backend.down = false
        t.advance(30)
        assertEquals(0, t.queued)
        assertEquals(0, t.prefs.getInt("consecutive_sync_failures", -1))
        assertNull(t.prefs.getString("last_sync_error", null))

        // Stopping offline leaves a final sync pending until the worker has emptied the queue.
        t.setOnline(false)
        t.deliver(t.fix(-12.003, -77.0, after = 12))
        t.command("pe.dorravex.app.tracking.STOP")
        // Stopping while offline sets the pending flag; going online clears it only once the
        // newest sequence has reached the backend.
        assertTrue(t.prefs.getBoolean("offline_sync_pending", false))
        t.setOnline(true)
        assertFalse(t.prefs.getBoolean("offline_sync_pending", true))
        assertEquals(t.prefs.getLong("sequence", 0), t.backend.samples["driver-7"]!!.lastKey())
    }

    @Test
    fun theStatusReportFollowsTheQueueTheSyncAndTheSamples() {
        // The backend is down from the start, so three fixes 12 s apart plus 60 s more give at
        // least three failed syncs. Sync health turns "error" while tracking and queue storage
        // stay "healthy".
        t.backend.down = true
        t.command(start, "mode" to "available")
        // Before any fix arrives, tracking health is "starting".
        assertEquals("starting", TrackingState.buildStatus(t.app).getString("trackingHealth"))
        for (i in 0 until 3) t.deliver(t.fix(-12.0 - i * 0.001, -77.0, after = 12))
        t.advance(60)
        val failing = TrackingState.buildStatus(t.app)
        assertEquals(t.queued, failing.getInt("queuedSamples"))
        assertTrue(failing.getInt("consecutiveSyncFailures") >= 3)
        assertEquals("error", failing.getString("syncHealth"))
        assertEquals("healthy", failing.getString("queueStorageHealth"))
        assertEquals("healthy", failing.getString("trackingHealth"))
        // The last latitude is the third fix, -12.0 - 2 * 0.001.
        assertEquals(-12.002, failing.getDouble("lastLatitude"), 1e-9)

        t.command("pe.dorravex.app.tracking.STOP")
        val stopped = TrackingState.buildStatus(t.app)
        assertEquals("stopped", stopped.getString("trackingHealth"))
        assertFalse(stopped.getBoolean("running"))
    }
}
