/*
 * Robolectric tests for how the tracking service hears of outside events: network callbacks, the
 * heartbeat alarm and the ride launcher, battery broadcasts and boot. JUnit makes a new instance
 * for each test, so each test gets a fresh TrackingFixture. Each test starts tracking with a START
 * command, then drives one receiver or callback. Results are read back from the tracking
 * SharedPreferences, TrackingState, the fake backend and the shadow AlarmManager,
 * NotificationManager and LocationManager.
 */
package pe.dorravex.app

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import app.common.DriverServiceLauncher
import app.dorravex.DestinationContext
import app.dorravex.TrackingState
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
class TrackingReceiversTest {
    private val t = TrackingFixture()
    private val start = "pe.dorravex.app.tracking.START"
    /**
     * A getter, so each read sees the alarms scheduled at that moment.
     */
    private val alarms get() = shadowOf(t.app.getSystemService(AlarmManager::class.java)!!).scheduledAlarms

    @Test
    fun losingAndRegainingTheNetworkReachesTheServiceThroughItsCallback() {
        t.command(start, "mode" to "available")
        t.setOnline(false)
        assertFalse(t.prefs.getBoolean("network_validated", true))
        assertNotNull(t.prefs.getString("network_offline_since", null))
        // Delivered while offline, this fix stays in the queue as its only row.
        t.deliver(t.fix(-12.0, -77.0))
        assertEquals(1, t.queued)
        val requests = t.gpsRequests().size

        // The backend stays down a while, so the queue is still there when the service hears of
        // the network (WorkManager hears of it too, in no fixed order).
        t.backend.down = true
        t.setOnline(true)
        assertTrue(t.prefs.getBoolean("network_validated", false))
        assertNull(t.prefs.getString("network_offline_since", null))
        assertEquals(1, t.prefs.getInt("network_recovery_count", 0))
        assertNotNull(t.prefs.getString("last_network_recovery_at", null))
        // Recovery also asks for a fresh fix, and the offline sample goes up once the backend is
        // back (heartbeat rows keep coming meanwhile, so the queue itself need not be empty).
        assertEquals(requests + 1, t.gpsRequests().size)
        t.backend.down = false
        t.advance(20)
        assertTrue(t.backend.samples.getValue("driver-7").containsKey(1L))
    }

    @Test
    fun theHeartbeatAlarmNudgesTheServiceAndTheLauncherDrivesTheLiveInstance() {
        t.command(start, "mode" to "available")
        // single() fails unless START scheduled exactly one heartbeat alarm.
        val alarm = alarms.single()
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        val heartbeat = Intent(t.app, DriverHeartbeatAlarmReceiver::class.java)
        DriverHeartbeatAlarmReceiver().onReceive(t.app, heartbeat)
        t.settle()
        // There is still one alarm after the heartbeat, so handling it does not pile up alarms.
        assertEquals(1, alarms.size)
        // The running instance handles the heartbeat: a fresh fix on top of the updates.
        assertEquals(2, t.gpsRequests().size)

        DriverServiceLauncher.startRideService(
            t.app, "pe.dorravex.app.tracking.UPDATE", "assigned", "r9", DestinationContext("plaza", -12.2, -77.1),
        )
        t.settle()
        assertEquals("assigned", TrackingState.getMode(t.app))
        assertEquals("plaza", t.prefs.getString("destination_key", null))

        // With true, cancelling the heartbeat also stops tracking, as the next three assertions
        // show: tracking is not running, no alarms remain and the service stopped itself.
        DriverServiceLauncher.cancelHeartbeat(t.app, true)
        t.settle()
        assertFalse(TrackingState.isRunning(t.app))
        assertTrue(alarms.isEmpty())
        assertTrue(shadowOf(t.service).isStoppedBySelf)
        // Once tracking is off, a late alarm only cancels itself and starts nothing.
        DriverHeartbeatAlarmReceiver().onReceive(t.app, heartbeat)
        assertTrue(alarms.isEmpty())
        assertNull(shadowOf(t.app).nextStartedService)
    }

    @Test
    fun theBatteryReminderIsShownOncePerCooldownAndCountsDismissals() {
        // Trace: BATTERY_LOW posts reminder 8100, and cancelling it mimics the driver's dismissal.
        // A power-save change inside the cooldown does not post it again, and the dismissed action
        // adds one to the dismissals count.
        t.command(start, "mode" to "available")
        t.app.sendBroadcast(Intent(Intent.ACTION_BATTERY_LOW))
        t.settle()
        val reminder = t.notifications.getNotification(8100)
        assertEquals("dorravex_battery_v1", reminder.channelId)
        t.app.getSystemService(android.app.NotificationManager::class.java)!!.cancel(8100)
        t.app.sendBroadcast(Intent("android.os.action.POWER_SAVE_MODE_CHANGED"))
        t.settle()
        assertNull(t.notifications.getNotification(8100))

        BatteryOptimizationReceiver().onReceive(
            t.app, Intent(BatteryOptimizationReceiver.REMINDER_DISMISSED_ACTION),
        )
        assertEquals(1, t.app.getSharedPreferences("dorravex_battery_reminder", 0).getInt("dismissals", 0))
    }

    @Test
    fun afterABootTrackingRecoversOrAsksTheDriverToReconnect() {
        t.command(start, "mode" to "in_trip", "rideId" to "r1")
        // Destroying the controller without a STOP command leaves tracking wanted, as when a
        // device shuts down mid-trip.
        t.controller!!.destroy()
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)

        // Without background location the driver is asked to reopen the app.
        TrackingRestartReceiver().onReceive(t.app, boot)
        assertNotNull(t.notifications.getNotification(1411))
        assertTrue(t.prefs.getBoolean("restart_recovery_pending", false))
        assertEquals("device_restarted", t.prefs.getString("last_restart_reason", null))
        assertEquals("recovering", TrackingState.buildStatus(t.app).getString("trackingHealth"))

        shadowOf(t.app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        TrackingRestartReceiver().onReceive(t.app, boot)
        // With background location granted, the receiver starts the service with RECOVER, carrying
        // the saved mode and ride.
        val recover = shadowOf(t.app).nextStartedService
        assertEquals("pe.dorravex.app.tracking.RECOVER", recover.action)
        assertEquals("in_trip", recover.getStringExtra("mode"))
        assertEquals("r1", recover.getStringExtra("rideId"))

        // Robolectric does not run started services itself, so the recorded start is replayed by
        // hand on a new service instance.
        val restarted = Robolectric.buildService(DriverLocationService::class.java, recover).create()
        restarted.get().onStartCommand(recover, 0, 1)
        t.settle()
        assertFalse(t.prefs.getBoolean("restart_recovery_pending", true))
        assertNotNull(t.prefs.getString("last_restart_recovery_at", null))
        assertNull(t.notifications.getNotification(1411))
        // After recovery, the in-trip mode leaves a single GPS request at a 1 000 ms interval.
        assertEquals(1_000L, t.gpsRequests().single().intervalMillis)
    }
}
