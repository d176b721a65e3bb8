/*
 * A test harness that puts Robolectric's shadow system services into the state the tracking
 * service needs and then drives the service with commands, GPS fixes, network changes and clock
 * moves. Every step ends in settle, which drains the main looper, the tracker's executor and
 * WorkManager, so assertions see finished work. The first command creates the service controller
 * and later commands reuse it, so service throws until a command has run. backend and queued read
 * the fake backend and the location queue afresh on each access.
 */
package pe.dorravex.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import androidx.work.WorkManager
import app.dorravex.LocationQueueDb
import backend.CallableFunctions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** A device with GPS, a validated network and a signed-in driver, where the tracking service runs. */
class TrackingFixture {
    val app = RuntimeEnvironment.getApplication()!!
    val prefs: SharedPreferences = app.getSharedPreferences("dorravex_driver_tracking", 0)
    val gps = shadowOf(app.getSystemService(LocationManager::class.java)!!)
    val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
    private val looper = shadowOf(Looper.getMainLooper())
    var controller: ServiceController<DriverLocationService>? = null
    val service get() = controller!!.get()

    init {
        // The device has been up a while, so fixes can carry ages (see fix).
        looper.idleFor(Duration.ofSeconds(200))
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "pe.dorravex.app.firebaseinitprovider")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        setOnline(true)
        FirebaseAuth.getInstance().signIn(FirebaseUser("driver-7"))
    }

    val backend get() = CallableFunctions.get()
    val queued get() = LocationQueueDb(app).use { it.pendingCount() }

    fun capabilities(online: Boolean): NetworkCapabilities = ShadowNetworkCapabilities.newInstance().also {
        if (online) {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
    }

    /** The default network gains or loses validated internet; its callbacks run. */
    fun setOnline(online: Boolean) {
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities(online))
        settle()
    }

    /** Sends a command the way Android delivers startService intents; returns onStartCommand's answer. */
    fun command(action: String?, vararg extras: Pair<String, Any?>): Int {
        val intent = Intent(app, DriverLocationService::class.java).setAction(action)
        // Only String and Double extras are copied; a value of any other type, or null, is left
        // out of the intent.
        for ((key, value) in extras) when (value) {
            is String -> intent.putExtra(key, value)
            is Double -> intent.putExtra(key, value)
        }
        // The first command builds and creates the service with its intent, so onCreate runs once;
        // later commands reach the same instance.
        val running = controller ?: Robolectric.buildService(DriverLocationService::class.java, intent).create()
            .also { controller = it }
        val result = running.get().onStartCommand(intent, 0, 1)
        settle()
        return result
    }

    /**
     * A GPS fix taken ageSeconds ago. The service dates fixes by their age against the wall clock,
     * which a test does not move, so a sequence of fixes with falling ages spans that much time.
     */
    fun fix(lat: Double, lng: Double, accuracy: Float = 6f, speed: Float = 4f, ageSeconds: Long = 0) =
        Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            this.accuracy = accuracy
            this.speed = speed
            // With ageSeconds = 30, time is 30 000 ms before now and elapsedRealtimeNanos is 3e10
            // ns before the current uptime; init's 200 s of idling keeps the latter positive for
            // ages under 200 s.
            time = System.currentTimeMillis() - ageSeconds * 1000
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - ageSeconds * 1_000_000_000
        }

    /** The GPS reports a fix, and everything it starts runs to its end. */
    fun deliver(location: Location) {
        gps.simulateLocation(location)
        settle()
    }

    fun advance(seconds: Long) {
        // Moves the main looper's clock forward, running the delayed tasks that fall due, then
        // settles whatever they start.
        looper.idleFor(Duration.ofSeconds(seconds))
        settle()
    }

    fun settle() {
        // Runs three rounds because each stage can start work in another: looper tasks can feed
        // the executor or WorkManager, and their results can post back to the looper.
        repeat(3) {
            looper.idle()
            // Waits for an empty task queued behind earlier tracker work; this is skipped when no
            // service exists or its executor is shut down.
            controller?.get()?.tracker?.executor?.takeUnless { it.isShutdown }?.submit {}?.get()
            WorkManager.getInstance(app).awaitIdle()
        }
        // A last idle runs whatever the final round posted.
        looper.idle()
    }

    /** Open fresh-location or update requests on the GPS. */
    fun gpsRequests() = gps.getLocationRequests(LocationManager.GPS_PROVIDER)
}
