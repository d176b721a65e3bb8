/*
 * Runs driver location tracking as an Android foreground service: tracking intents set the mode
 * and ride, fused location updates are requested at a rate chosen by that mode, and fixes are
 * queued locally with a rising sequence number. Fixes handed to recordSample are written to
 * LocationQueueDb, trigger a sync through LocationSyncScheduler, are offered to the live tracker,
 * are checked against the trip destination and are emitted to the plugin. Tracking flags, progress
 * and arrival state live in the "dorravex_driver_tracking" shared preferences, which this class
 * and TrackingState both read and write. A default-network callback, a battery receiver, a delayed
 * heartbeat and an exact wake-up alarm add syncs, fresh fixes and heartbeat samples, and
 * stopTracking and onDestroy take them down again.
 */
package pe.dorravex.app

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteException
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import app.dorravex.DoNotSend
import app.dorravex.EventStateResult
import app.dorravex.ProximityEvent
import app.dorravex.ProximityState
import app.dorravex.QualityLocation
import com.getcapacitor.JSObject
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.time.Instant
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import network.NetworkCallbackHandler
import app.notify.DriverNotifications
import app.common.SendAction
import app.common.GeoUtils
import tracking.DriverAlerts
import app.dorravex.GeoPoint
import app.dorravex.LocationCallbackHandler
import app.dorravex.LocationQueueDb
import app.dorravex.LocationReceiver
import app.dorravex.LocationRequestPolicy
import app.dorravex.LocationSyncScheduler
import app.dorravex.LiveLocationTracker
import app.dorravex.PendingSample
import app.dorravex.SendAfterDelay
import app.dorravex.DriverStatuses
import app.dorravex.TrackingState

/**
 * Only the handler thread started from onCreate and the main looper are used for callbacks here.
 * Location updates, the heartbeat, syncRunnable and fresh-location timeouts are all posted to or
 * delivered on the main looper.
 */
class DriverLocationService : Service() {
    val locationClient: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(this)
    }
    val database by lazy { LocationQueueDb(this) }
    val connectivityManager by lazy { getSystemService(ConnectivityManager::class.java)!! }
    val mainHandler = Handler(Looper.getMainLooper())
    val executor = Executors.newSingleThreadExecutor()
    /**
     * While true, scheduleNext does not schedule anything and only sets recheckPending.
     */
    val updating = AtomicBoolean(false)
    /**
     * Elapsed-realtime deadline of the currently posted syncRunnable. Long.MAX_VALUE means nothing
     * is due, so scheduleSync accepts any new deadline.
     */
    var syncDueAtMs = Long.MAX_VALUE
    /**
     * When true, the next recorded sample asks for an immediate sync. start sets it again when
     * tracking was not running or the mode changed, and recordSample clears it.
     */
    var firstSample = true
    /**
     * Cancel actions of in-flight requestFreshLocation calls. stopTracking and onDestroy drain the
     * list and run every action so no request or wake lock outlives tracking.
     */
    val pendingRunnables = mutableListOf<Runnable>()
    /**
     * The first lambda reschedules only while the service is not stopping and tracking is still
     * running. The second lambda treats an unknown network state (null) as available and blocks
     * only a known-down network.
     */
    val tracker by lazy {
        LiveLocationTracker(
            this,
            mainHandler,
            { if (!stopping && TrackingState.isRunning(this)) scheduleNext(TrackingState.getMode(this), false) },
            { networkAvailable != false },
            SystemClock::elapsedRealtime,
        )
    }
    val syncRunnable: Runnable = Runnable {
        // Resetting to Long.MAX_VALUE lets the next scheduleSync post again even though
        // syncScheduled stays true.
        syncDueAtMs = Long.MAX_VALUE
        if (!TrackingState.isRunning(this)) {
            return@Runnable
        }
        LocationSyncScheduler.enqueueLocationSync(this)
    }

    /**
     * Runs sendHeartbeat once per post and does not repost itself. start re-posts it each time.
     */
    val heartbeatRunnable: Runnable = object : Runnable {
        override fun run() {
            if (!TrackingState.isRunning(this@DriverLocationService)) return
            sendHeartbeat()
        }
    }

    val networkCallback = NetworkCallbackHandler(this, 4)
    val batteryReceiver = BatteryOptimizationReceiver()
    var locationCallback: LocationReceiver? = null
    var lowAccuracy = false
    var syncScheduled = false
    var recheckPending = false

    /**
     * Set first thing in onDestroy. offerSample, recordSample, requestFreshLocation and the
     * tracker's reschedule callback check it, so work arriving during teardown is dropped.
     */
    @Volatile
    var stopping = false
    var networkNeedsRecheck = false
    var networkMonitorRegistered = false

    /**
     * Written from handleNetworkState under the service lock and read by the tracker's
     * availability check, hence volatile.
     */
    @Volatile
    var networkAvailable: Boolean? = null
    var pendingCount = 0
    /**
     * Elapsed-realtime time of the last network recovery. handleNetworkState uses it to space
     * recoveries at least NETWORK_RECOVERY_COOLDOWN_MS apart.
     */
    var lastRecoveryAtMs: Long? = null
    /**
     * Most recent real fix. sendHeartbeat repeats it, and start restores it from the database when
     * it is null.
     */
    var lastSample: QualityLocation? = null
    var lastSampleElapsed = 0L
    var lastHeartbeatElapsed = 0L
    var lastHeartbeatAt: Long? = null

    /**
     * Becomes true only after startForeground succeeds. start then just refreshes the notification
     * instead of starting the foreground again.
     */
    @Volatile
    @set:JvmName("setForegroundActive")
    var foreground = false
    var receiverRegistered = false

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Publishes the instance and creates the notification channels before any foreground
     * notification is built. It also seeds networkAvailable and registers the network and battery
     * listeners, and onDestroy reverses each of these steps.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this
        DriverNotifications.createChannels(this)
        val network = connectivityManager.activeNetwork
        val capabilities = if (network != null) {
            connectivityManager.getNetworkCapabilities(network)
        } else {
            null
        }
        // The network counts as available only when the active network has both INTERNET and
        // VALIDATED. With no active network the comparison with true yields false, never null.
        networkAvailable = capabilities?.let {
            it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } == true
        TrackingState.recordNetworkValidated(this, networkAvailable == true)
        // If registration throws, networkMonitorRegistered stays false, so onDestroy does not try
        // to unregister, and the preference flag is not set.
        runCatching {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
            networkMonitorRegistered = true
            getSharedPreferences("dorravex_driver_tracking", MODE_PRIVATE)
                .edit()
                .putBoolean("network_monitor_active", true)
                .apply()
        }
        // The receiver is registered as not exported, so it gets the system battery-low and
        // power-save broadcasts but no broadcasts from other apps.
        if (!receiverRegistered) {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_BATTERY_LOW)
                addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
            }
            runCatching {
                ContextCompat.registerReceiver(
                    this,
                    batteryReceiver,
                    filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )
                receiverRegistered = true
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The service must be in the foreground before doing anything else. When that fails, a
        // STOP request or an active session is ended with state cleared, and otherwise the service
        // simply stops itself.
        if (!startForegroundSafely()) {
            val enabled = intent?.action == "pe.dorravex.app.tracking.STOP" || TrackingState.isRunning(this)
            if (!enabled) {
                stopSelf()
            } else {
                stopTracking(true)
            }
            return START_NOT_STICKY
        }
        return handleCommand(intent)
    }

    /**
     * When the app's task is swiped away during tracking, a recovery sync and an immediate
     * location sync are queued and the status notification is refreshed.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        if (TrackingState.isRunning(this)) {
            LocationSyncScheduler.enqueueRecoverySync(this)
            LocationSyncScheduler.enqueueLocationSync(this, true)
            DriverNotifications.notifyTrackingStatus(this)
        }
        super.onTaskRemoved(rootIntent)
    }

    /**
     * stopping is set before anything is released so callbacks arriving mid-teardown bail out. The
     * database is closed only after both executors are shut down.
     */
    override fun onDestroy() {
        stopping = true
        if (instance === this) instance = null
        foreground = false
        mainHandler.removeCallbacks(heartbeatRunnable)
        mainHandler.removeCallbacks(syncRunnable)
        tracker.stopped = true
        tracker.reset()
        tracker.executor.shutdownNow()
        // The list is copied and cleared before the actions run, so an action that touches
        // pendingRunnables cannot disturb the iteration.
        pendingRunnables.toList().also { pendingRunnables.clear() }.forEach { it.run() }
        cancelLocationUpdates()
        if (networkMonitorRegistered) {
            runCatching {
                connectivityManager.unregisterNetworkCallback(networkCallback)
            }
            networkMonitorRegistered = false
        }
        getSharedPreferences("dorravex_driver_tracking", MODE_PRIVATE)
            .edit()
            .putBoolean("network_monitor_active", false)
            .apply()
        if (receiverRegistered) {
            runCatching {
                unregisterReceiver(batteryReceiver)
            }
            receiverRegistered = false
        }
        executor.shutdownNow()
        database.close()
        super.onDestroy()
    }

    /**
     * Marks tracking as running for the mode and ride, then restores lastSample, ensures
     * foreground, subscribes to location updates, arms the wake-up alarm and posts the first
     * heartbeat. Without location permission the session is ended with state cleared.
     */
    fun start(mode: String, rideId: String?) {
        if (!hasLocationPermission()) {
            stopTracking(true)
            return
        }

        val previousMode = TrackingState.getMode(this)
        val wasRunning = TrackingState.isRunning(this)
        // Example: tracking already running in "available", then start("in_trip", …) is called.
        // previousMode differs, so firstSample becomes true and the next fix is synced at once.
        firstSample = firstSample || !wasRunning || previousMode != mode
        val previousPreferences = getSharedPreferences(
            "dorravex_driver_tracking",
            MODE_PRIVATE
        )
        previousPreferences.edit()
            .putBoolean("running", true)
            .putString("mode", mode)
            .putString("ride_id", rideId)
            .putBoolean("offline_sync_pending", false)
            .remove("device_replaced_at")
            .apply {
                // previousPreferences still returns the stored value here because the edits are
                // not yet applied. The started_at, sample, rejection, recovery and dispatch fields
                // are therefore reset only when tracking was not already running.
                if (!previousPreferences.getBoolean("running", false)) {
                    putString("started_at", TrackingState.nowIsoString())
                    remove("last_sample_at")
                    remove("last_accuracy_m")
                    putInt("rejected_sample_count", 0)
                    remove("last_rejection_reason")
                    remove("last_rejection_at")
                    remove("last_recovery_at")
                    putInt("recovery_count", 0)
                    remove("server_dispatchable")
                    remove("server_dispatch_reason")
                    remove("server_dispatch_at")
                }
            }
            .apply()
        // A mode without a live interval has no live stream, so the tracker is cleared. Leaving a
        // live mode for such a mode also triggers an immediate sync.
        if (GeoUtils.liveIntervalMs(mode) == null) {
            tracker.reset()
            if (wasRunning && GeoUtils.liveIntervalMs(previousMode) != null) {
                scheduleNext(mode, immediateRecovery = true)
            }
        }
        val recoveredAt = TrackingState.nowIsoString()
        val recoveryPreferences = getSharedPreferences(
            "dorravex_driver_tracking",
            MODE_PRIVATE
        )
        val editor = recoveryPreferences.edit()
            .putBoolean("restart_recovery_pending", false)
        // This reads the stored value, not the pending false, so last_restart_recovery_at is
        // written only when a restart recovery was actually pending.
        if (recoveryPreferences.getBoolean(
                "restart_recovery_pending",
                false
            )
        ) {
            editor.putString("last_restart_recovery_at", recoveredAt)
        }
        editor.apply()
        val notificationManager = getSystemService(NotificationManager::class.java)!!
        // Removes the restart notification (TrackingRestartReceiver.NOTIFICATION_ID) now that
        // tracking is active again.
        notificationManager.cancel(null, TrackingRestartReceiver.NOTIFICATION_ID)
        if (lastSample == null) {
            // If capturedAt does not parse, the restored sample gets time 0 and no elapsed time.
            // sendHeartbeat then measures its age by wall clock, finds it older than ten minutes,
            // and skips it.
            lastSample = database.latestSample()?.let { stored ->
                val capturedAtMs = runCatching {
                    Instant.parse(stored.capturedAt).toEpochMilli()
                }.getOrDefault(0L)
                QualityLocation(
                    stored.latitude,
                    stored.longitude,
                    stored.accuracyM,
                    stored.speedMps,
                    capturedAtMs,
                    null,
                )
            }
        }
        // Resets the elapsed-time mark of the last sample to the moment tracking (re)started.
        lastSampleElapsed = SystemClock.elapsedRealtime()
        // On a repeated start while already in the foreground, only the notification is refreshed.
        // Otherwise startForeground is tried, and failure ends tracking.
        if (foreground) {
            DriverNotifications.notifyTrackingStatus(this)
        } else if (!startForegroundSafely()) {
            stopTracking(true)
            return
        }

        requestLocationUpdates(mode)
        val alarmManager = getSystemService(AlarmManager::class.java)
        if (alarmManager != null) {
            // Wake-up alarm 270_000 ms (4.5 minutes) ahead on the elapsed clock, allowed while
            // idle. The same request code and intent are rebuilt in stopTracking so that cancel
            // matches this PendingIntent, and each start replaces the previous alarm.
            val alarmTime = SystemClock.elapsedRealtime() + 270_000L
            val pendingIntent = PendingIntent.getBroadcast(
                this,
                42009,
                Intent(this, DriverHeartbeatAlarmReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                alarmTime,
                pendingIntent
            )
        }
        // Removing first keeps at most one heartbeat pending, due 15 s after the latest start.
        mainHandler.removeCallbacks(heartbeatRunnable)
        mainHandler.postDelayed(heartbeatRunnable, 15_000L)
    }

    /**
     * Only in "in_trip" mode with a stored destination, this turns each fix into a REACHED or LEFT
     * event using proximity state persisted per destination key. Each event fires at most once per
     * key: REACHED sets reached, and LEFT sets leftReminded.
     */
    fun checkArrival(sample: QualityLocation, mode: String) {
        if (mode != "in_trip") return
        val destination = TrackingState.readDestination(this) ?: return
        val destinationKey = destination.key
        val preferences = getSharedPreferences("dorravex_driver_tracking", MODE_PRIVATE)
        // A stored state for a different destination is discarded, and a fresh ProximityState starts
        // for the current key.
        val state = if (preferences.getString("arrival_key", null) != destinationKey) {
            ProximityState(destinationKey, false, false, null)
        } else {
            val reached = preferences.getBoolean("arrival_reached", false)
            val leftReminded = preferences.getBoolean("arrival_left_reminded", false)
            val nearSince = preferences.getLong("arrival_near_since_ms", 0L)
            // Zero or a negative value stands for "not near yet", matching the write side, which
            // removes the key instead of storing such values.
            ProximityState(destinationKey, reached, leftReminded, if (nearSince <= 0L) null else nearSince)
        }
        val capturedAt = sample.capturedAtMs
        val accuracy = sample.accuracyM
        val distance = GeoUtils.distanceMeters(
            GeoPoint(sample.latitude, sample.longitude),
            GeoPoint(destination.latitude, destination.longitude),
        )
        val speed = sample.speedMps
        // A blank key, a non-finite or negative distance yields no event and leaves the state
        // unchanged.
        val decision = if (!state.key.isBlank() && distance.isFinite() && !(distance < 0.0)) {
            if (!state.reached) {
                if (accuracy.isFinite() && accuracy >= 0.0 && accuracy <= 50.0) {
                    val nearSince = state.nearSinceMs
                    // Reached after staying within 80 m, nearly stopped, for 20 s.
                    if (distance <= 80.0 && (speed == null || !speed.isFinite() || speed <= 2.5)) {
                        // Example: first near fix at t=100_000 sets nearSinceMs=100_000. A fix at
                        // 115_000 gives NONE, and one at 120_000 (20_000 ms later) gives REACHED.
                        // A timestamp earlier than nearSinceMs restarts the timer at that
                        // timestamp.
                        if (nearSince != null && capturedAt >= nearSince) {
                            if (capturedAt - nearSince >= 20_000L) {
                                EventStateResult(ProximityEvent.REACHED, state.copy(reached = true, nearSinceMs = null))
                            } else {
                                EventStateResult(ProximityEvent.NONE, state)
                            }
                        } else {
                            EventStateResult(ProximityEvent.NONE, state.copy(nearSinceMs = capturedAt))
                        }
                    } else {
                        // Leaving the 80 m zone or moving faster than 2.5 m/s clears the near
                        // timer, so the 20 s must be continuous.
                        EventStateResult(
                            ProximityEvent.NONE,
                            if (nearSince == null) state else state.copy(nearSinceMs = null),
                        )
                    }
                } else {
                    EventStateResult(ProximityEvent.NONE, state)
                }
            } else if (!state.leftReminded && accuracy.isFinite() && accuracy >= 0.0 &&
                accuracy <= 200.0 && distance >= 300.0
            ) {
                // After arrival, a single LEFT reminder fires once a fix with accuracy of at most
                // 200 m puts the driver 300 m or more from the destination.
                EventStateResult(ProximityEvent.LEFT, state.copy(leftReminded = true))
            } else {
                EventStateResult(ProximityEvent.NONE, state)
            }
        } else {
            EventStateResult(ProximityEvent.NONE, state)
        }
        val newState = decision.state
        // Preferences are written only when the state changed, so repeated NONE decisions on the
        // same state cost no write.
        if (newState != state) {
            val editor = getSharedPreferences("dorravex_driver_tracking", MODE_PRIVATE).edit()
                .putString("arrival_key", newState.key)
                .putBoolean("arrival_reached", newState.reached)
                .putBoolean("arrival_left_reminded", newState.leftReminded)
            val nearSince = newState.nearSinceMs
            if (nearSince != null && nearSince > 0L) {
                editor.putLong("arrival_near_since_ms", nearSince)
            } else {
                editor.remove("arrival_near_since_ms")
            }
            editor.apply()
        }
        val event = decision.event
        // The alert tag combines the event kind with the destination key, so a reached alert and a
        // left alert for one destination get separate tags.
        if (event != ProximityEvent.NONE) {
            val reached = event == ProximityEvent.REACHED
            runCatching {
                DriverAlerts.show(
                    this,
                    (if (reached) "destino" else "destino-lejos") + "-" + destinationKey,
                    if (reached) {
                        "Llegaste al destino. Cuando baje el pasajero, toca Terminar."
                    } else {
                        "Te alejas del destino. Si el pasajero ya baj\u00f3, toca Terminar."
                    },
                    0L,
                )
            }
            val payload = JSObject().apply {
                put("destinationKey", destinationKey)
                put("state", if (reached) "reached" else "left")
                put("distanceM", distance)
                put("accuracy", accuracy)
                put("atMs", capturedAt)
            }
            // Sends the event to the app layer through DorravexNativePlugin.emitEvent; the two
            // flags differ from the trackingSample call, which passes false and true.
            DorravexNativePlugin.emitEvent("destinationArrival", payload, true, false)
        }
    }

    /**
     * Removes any existing subscription first, so at most one LocationReceiver is registered with
     * the fused client at a time.
     */
    fun requestLocationUpdates(mode: String) {
        cancelLocationUpdates()
        // Intervals in ms (desired, fastest): "in_trip" and "assigned" 1_000/1_000, "sos"
        // 3_000/2_000, any other mode 10_000/5_000.
        val policy = when (mode) {
            "in_trip" -> LocationRequestPolicy(
                1_000L,
                1_000L,
            )
            "sos" -> LocationRequestPolicy(
                3_000L,
                2_000L,
            )
            "assigned" -> LocationRequestPolicy(
                1_000L,
                1_000L,
            )
            else -> LocationRequestPolicy(
                10_000L,
                5_000L,
            )
        }
        val idleProfile = mode == "available"
        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            policy.intervalMs,
        )
            .apply {
                setMinUpdateIntervalMillis(policy.minimumIntervalMs)
                // Only "available" skips waiting for an accurate first fix; every other mode asks
                // the provider to wait for one.
                setWaitForAccurateLocation(!idleProfile)
            }
            .build()
        // The callback is stored before the permission check, so a later cancelLocationUpdates can
        // remove it by reference.
        val callback = LocationReceiver(this)
        locationCallback = callback

        if (!hasLocationPermission()) {
            stopTracking(true)
            return
        }
        try {
            // Updates are delivered on the main looper. A SecurityException, such as permission
            // revoked between the check and the call, ends tracking.
            locationClient.requestLocationUpdates(request, callback, Looper.getMainLooper())
        } catch (e: SecurityException) {
            stopTracking(true)
        }
    }

    fun cancelLocationUpdates() {
        locationCallback?.let { locationClient.removeLocationUpdates(it) }
        locationCallback = null
    }

    /**
     * Dispatches on the intent action. STOP ends tracking, heartbeat and offer-refresh restart
     * with the stored mode plus a fresh fix, and START/UPDATE/RECOVER apply the mode, ride and
     * destination extras. An unknown action or a null intent, as after a sticky restart, resumes
     * the stored session or stops the service.
     */
    fun handleCommand(intent: Intent?): Int {
        when (intent?.action) {
            "pe.dorravex.app.tracking.STOP" -> {
                stopTracking(true)
                return START_NOT_STICKY
            }
            "pe.dorravex.app.tracking.IDLE_HEARTBEAT",
            "pe.dorravex.app.tracking.OFFER_REFRESH" -> {
                // These actions come from outside while tracking may already have been stopped, so
                // they never start a new session, only refresh a running one.
                if (!TrackingState.isRunning(this)) {
                    stopSelf()
                    return START_NOT_STICKY
                }
                start(TrackingState.getMode(this), TrackingState.getRideId(this))
                requestFreshLocation()
                return START_STICKY
            }
            "pe.dorravex.app.tracking.UPDATE",
            "pe.dorravex.app.tracking.START",
            "pe.dorravex.app.tracking.RECOVER" -> Unit
            else -> {
                if (TrackingState.isRunning(this)) {
                    start(TrackingState.getMode(this), TrackingState.getRideId(this))
                    return START_STICKY
                }
                stopSelf()
                return START_NOT_STICKY
            }
        }

        // Only UPDATE, START and RECOVER get here; every other action, and a null intent, returned
        // above, so intent is non-null here.
        val mode = intent!!.getStringExtra("mode") ?: "available"
        // An unknown mode string ends tracking with state cleared instead of starting in a default
        // mode.
        if (mode !in DriverStatuses.validStatuses) {
            stopTracking(true)
            return START_NOT_STICKY
        }

        val rideId = intent.getStringExtra("rideId")
        val previousMode = TrackingState.getMode(this)
        // A destination is stored only for live modes that carry a destinationKey extra, a
        // non-blank ride id and finite coordinates. Missing or NaN coordinates clear any stored
        // destination.
        if (GeoUtils.liveIntervalMs(mode) != null && intent.hasExtra("destinationKey")) {
            val destinationLatitude = intent.getDoubleExtra("destinationLat", Double.NaN)
            val destinationLongitude = intent.getDoubleExtra("destinationLng", Double.NaN)
            val destinationKey = intent.getStringExtra("destinationKey") ?: ""
            if (!rideId.isNullOrBlank() &&
                destinationLatitude.isFinite() &&
                destinationLongitude.isFinite()
            ) {
                // Example: rideId "r1", latitude 1.5, longitude 2.25 with a blank key gives
                // "r1:destino:1.50000,2.25000". Locale.US keeps the decimal point regardless of
                // the device locale.
                val normalizedKey = destinationKey.ifBlank {
                    "$rideId:destino:" +
                        "%.5f,%.5f".format(Locale.US, destinationLatitude, destinationLongitude)
                }
                // SharedPreferences has no double type, so the coordinates are stored as their raw
                // long bits.
                getSharedPreferences("dorravex_driver_tracking", MODE_PRIVATE)
                    .edit()
                    .putString("destination_key", normalizedKey)
                    .putLong(
                        "destination_latitude",
                        destinationLatitude.toBits()
                    )
                    .putLong(
                        "destination_longitude",
                        destinationLongitude.toBits()
                    )
                    .apply()
            } else {
                TrackingState.clearDestination(this)
            }
        } else if (GeoUtils.liveIntervalMs(mode) == null) {
            TrackingState.clearDestination(this)
        }
        // Going from "sos" back to "in_trip" resets arrival state for the stored destination, so
        // REACHED and LEFT can fire again.
        if (previousMode == "sos" && mode == "in_trip") {
            val destination = TrackingState.readDestination(this)
            if (destination != null) {
                val editor = getSharedPreferences("dorravex_driver_tracking", MODE_PRIVATE).edit()
                    .putString("arrival_key", destination.key)
                    .putBoolean("arrival_reached", false)
                    .putBoolean("arrival_left_reminded", false)
                editor.remove("arrival_near_since_ms")
                editor.apply()
            }
        }

        start(mode, rideId)
        // Switching into "available" through UPDATE asks for one immediate fix.
        if (intent.action == "pe.dorravex.app.tracking.UPDATE" &&
            mode == "available" &&
            previousMode != "available"
        ) {
            requestFreshLocation()
        }
        return START_STICKY
    }

    /**
     * Feeds a recorded real fix into the live tracker. A fix is dropped outside live modes,
     * without a ride, for a rejected ride and mode, or during backoff. Otherwise it becomes the
     * tracker's pending sample with a flush delay derived from time and movement since the last
     * send.
     */
    fun offerSample(location: Location, sample: QualityLocation, sequence: Long) {
        if (stopping) return
        if (!TrackingState.isRunning(this)) return
        val mode = TrackingState.getMode(this)
        val rideId = TrackingState.getRideId(this)
        // Sequence must come from a successful queue insert; zero or a negative value means the
        // fix was not stored.
        if (GeoUtils.liveIntervalMs(mode) == null || rideId == null || rideId.isBlank() || sequence <= 0L) {
            return
        }
        val bearing = if (location.hasBearing()) location.bearing.toDouble() else null
        val pending = PendingSample(
            rideId,
            mode,
            sequence,
            sample.latitude,
            sample.longitude,
            sample.accuracyM,
            sample.speedMps,
            bearing,
            sample.capturedAtMs,
            location.elapsedRealtimeNanos / 1_000_000,
        )
        if (tracker.stopped) return
        if (GeoUtils.liveIntervalMs(mode) == null || rideId.isBlank()) {
            tracker.reset()
            return
        }
        val key = "$rideId:$mode"
        // A new ride or mode starts the live stream over: no last point, no last send time, no
        // pending sample.
        if (rideId != tracker.rideId || mode != tracker.mode) {
            tracker.rideId = rideId
            tracker.mode = mode
            tracker.lastSentPoint = null
            tracker.lastSentAtMs = null
            tracker.pendingSample = null
        }
        // Once the tracker has rejected this ride and mode, no more samples are offered for it.
        if (tracker.rejectedKey == key) return
        if (SystemClock.elapsedRealtime() < tracker.backoffUntil) return
        val now = SystemClock.elapsedRealtime()
        // While a sample is already waiting, the newer one simply replaces it. A flush is
        // scheduled only if none is in progress and sending is allowed.
        if (tracker.pendingSample != null) {
            tracker.pendingSample = pending
            if (!tracker.sending && tracker.canSend() == true) {
                tracker.scheduleFlush(tracker.nextDelayMs(mode, now))
            }
            return
        }
        // canSend() may be null or false; either way the fix is kept as the pending sample without
        // scheduling a flush.
        if (tracker.canSend() != true) {
            tracker.pendingSample = pending
            return
        }
        val point = GeoPoint(sample.latitude, sample.longitude, bearing, sample.speedMps)
        val lastPoint = tracker.lastSentPoint
        val sinceLastSend = tracker.lastSentAtMs?.let { now - it }
        val interval = GeoUtils.liveIntervalMs(mode)
        val decision: SendAction = when {
            interval == null -> DoNotSend.INSTANCE
            // With no previous send in this stream, the fix is flushed without delay.
            lastPoint == null || sinceLastSend == null -> SendAfterDelay(0L)
            else -> {
                val elapsed = sinceLastSend.coerceAtLeast(0L)
                val lastBearing = lastPoint.bearing
                // Within 10 s of the last send, only a 10 m move or a 25 degree turn while moving counts.
                val turned = lastBearing != null && bearing != null &&
                    lastBearing.isFinite() && bearing.isFinite() &&
                    !((sample.speedMps ?: 0.0) < 1.5) &&
                    run {
                        // Example: last bearing 350, new 10 gives abs difference 340, and min(340,
                        // 20)=20, below 25, so no turn. Turns are ignored below 1.5 m/s or when
                        // either bearing is missing or not finite.
                        val difference = abs(lastBearing - bearing) % 360.0
                        min(difference, 360.0 - difference) >= 25.0
                    }
                if (elapsed < 10_000L &&
                    !(GeoUtils.distanceMeters(lastPoint, point) >= 10.0) &&
                    !turned
                ) {
                    DoNotSend.INSTANCE
                } else {
                    // Example: with an interval of 15_000 ms and 12_000 ms since the last send,
                    // the flush waits 3_000 ms. After 20_000 ms the delay coerces to 0.
                    SendAfterDelay((interval - elapsed).coerceAtLeast(0L))
                }
            }
        }
        // DoNotSend drops the fix entirely; it does not even become the pending sample.
        if (decision !is SendAfterDelay) return
        tracker.pendingSample = pending
        if (tracker.sending) return
        // The flush waits for whichever is later: the movement-based delay or the tracker's
        // nextAllowedAt, clamped so a past nextAllowedAt adds nothing.
        tracker.scheduleFlush(max(decision.delayMs, max(tracker.nextAllowedAt - now, 0L)))
    }

    /**
     * Picks a sync delay for the mode and hands it to scheduleSync. "available" and immediate
     * recovery always use 0. While tracker backoff is active, "assigned" and "in_trip" shorten
     * from 30_000 to 8_000 ms and "sos" drops to 0.
     */
    fun scheduleNext(mode: String, immediateRecovery: Boolean) {
        if (updating.get()) {
            recheckPending = true
            return
        }
        var delay = 0L
        if (mode != "available") {
            val backedOff = SystemClock.elapsedRealtime() < tracker.backoffUntil
            if (!immediateRecovery) {
                delay = when (mode) {
                    "assigned" -> if (backedOff) 8_000L else 30_000L
                    "in_trip" -> if (backedOff) 8_000L else 30_000L
                    "sos" -> if (backedOff) 0L else 10_000L
                    else -> 10_000L
                }
            }
        }
        scheduleSync(delay)
    }

    /**
     * Requests one high-accuracy fix with no cached age under a partial wake lock. Exactly one
     * outcome wins the shared settled flag: success, failure, cancel, the 10 s watchdog, or
     * cancelRequest run from stopTracking or onDestroy.
     */
    fun requestFreshLocation() {
        if (!hasLocationPermission()) {
            stopTracking(true)
            return
        }
        if (stopping || !TrackingState.isRunning(this)) return

        val cancellationSource = CancellationTokenSource()
        val settled = AtomicBoolean(false)
        // The wake lock times out after 15_000 ms, longer than the 10_000 ms watchdog, and is not
        // reference-counted, so one release frees it.
        val wakeLock = (getSystemService(PowerManager::class.java))
            ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dorravex:fresh-location")
            ?.apply {
                setReferenceCounted(false)
                acquire(15_000L)
            }
        val releaseWakeLock = {
            if (wakeLock != null && wakeLock.isHeld) wakeLock.release()
        }
        // Mutable holders let the handler and cancelRequest reach the watchdog and the cancel
        // action, which are created after them.
        val watchdog = kotlin.jvm.internal.Ref.ObjectRef<Runnable?>()
        val cancelPending = kotlin.jvm.internal.Ref.ObjectRef<Runnable?>()

        val handleResult = LocationCallbackHandler(settled, this, cancelPending, watchdog, cancellationSource, releaseWakeLock)
        val cancelRequest = Runnable {
            // Only the first caller to flip settled removes the watchdog, cancels the location
            // task and releases the wake lock, so a late result cannot repeat this work.
            if (settled.compareAndSet(false, true)) {
                watchdog.element?.let { mainHandler.removeCallbacks(it) }
                cancellationSource.cancel()
                releaseWakeLock()
            }
        }
        cancelPending.element = cancelRequest
        // The action is added to the list before the request starts, so stopping tracking at any
        // point cancels it.
        pendingRunnables.add(cancelRequest)
        val timeout = Runnable {
            handleResult(null)
        }
        watchdog.element = timeout
        // If no listener fires within 10_000 ms, the timeout reports a null location.
        mainHandler.postDelayed(timeout, 10_000L)
        val result = runCatching {
            val request = CurrentLocationRequest.Builder()
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .setMaxUpdateAgeMillis(0L)
                .setDurationMillis(10_000L)
                .build()
            locationClient.getCurrentLocation(request, cancellationSource.token)
                .addOnSuccessListener { location -> handleResult(location) }
                .addOnFailureListener { handleResult(null) }
                .addOnCanceledListener { handleResult(null) }
        }
        // If building or starting the request throws, it is reported as a null result at once,
        // without waiting for the watchdog.
        if (result.exceptionOrNull() != null) {
            handleResult(null)
        }
    }

    /**
     * Enters the foreground with the tracking notification and reports success. Without location
     * permission, or if startForeground throws, it returns false and the exception goes to
     * Crashlytics with its class name under "fgs_start_denied".
     */
    fun startForegroundSafely(): Boolean {
        if (!hasLocationPermission()) return false
        val started = runCatching {
            val notification = DriverNotifications.buildNotification(this, DriverNotifications.currentStatus(this))
            // API 34 and up declare the location type alone. API 29–33 combine it with the
            // special-use type, and earlier versions use the plain startForeground.
            if (Build.VERSION.SDK_INT >= 34) {
                ServiceCompat.startForeground(
                    this,
                    DriverNotifications.TRACKING_NOTIFICATION_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                )
            } else if (Build.VERSION.SDK_INT >= 29) {
                ServiceCompat.startForeground(
                    this,
                    DriverNotifications.TRACKING_NOTIFICATION_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                )
            } else {
                startForeground(DriverNotifications.TRACKING_NOTIFICATION_ID, notification)
            }
            foreground = true
        }
        started.exceptionOrNull()?.let { error ->
            FirebaseCrashlytics.getInstance().let { reporter ->
                reporter.setCustomKey("fgs_start_denied", error.javaClass.simpleName)
                reporter.recordException(error)
            }
        }
        return started.isSuccess
    }

    /**
     * Keeps a single pending sync and only ever moves its deadline earlier. Example: with a sync
     * due at 100_000, a request due at 130_000 is ignored, while one due at 90_000 removes the old
     * post and reposts.
     */
    fun scheduleSync(delayMillis: Long) {
        val dueAt = SystemClock.elapsedRealtime() + delayMillis
        if (syncScheduled && dueAt >= syncDueAtMs) return
        if (syncScheduled) {
            mainHandler.removeCallbacks(syncRunnable)
        }
        syncScheduled = true
        syncDueAtMs = dueAt
        mainHandler.postDelayed(syncRunnable, delayMillis)
    }

    /**
     * Either fine or coarse location permission is enough.
     */
    fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

    /**
     * Re-records lastSample with the current time as a heartbeat, unless no real fix exists or the
     * fix is more than 600_000 ms old.
     */
    fun sendHeartbeat() {
        val sample = lastSample ?: return
        val now = System.currentTimeMillis()
        val elapsed = SystemClock.elapsedRealtime()
        // Age uses the elapsed clock when the fix has an elapsed time, and the wall clock
        // otherwise. Example: fix at elapsed 1_000_000 and now 1_300_000 gives an age of 300_000,
        // so the heartbeat is sent.
        val sampleAge = sample.elapsedRealtimeMs?.let { elapsed - it } ?: (now - sample.capturedAtMs)
        if (sampleAge > 600_000L) return
        // The synthetic Location carries the old coordinates, accuracy and speed but the current
        // wall and elapsed times, and no bearing.
        val location = Location("dorravex_heartbeat").apply {
            latitude = sample.latitude
            longitude = sample.longitude
            accuracy = sample.accuracyM.toFloat()
            sample.speedMps?.let { speed = it.toFloat() }
            time = now
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // Flag 8 without flag 4 marks this as a heartbeat, so lastSample is left unchanged. Heartbeats repeat the
        // last real fix until it is 10 minutes old.
        recordSample(
            this,
            location,
            QualityLocation(
                sample.latitude,
                sample.longitude,
                sample.accuracyM,
                sample.speedMps,
                now,
                elapsed
            ),
            8
        )
    }

    /**
     * Undoes everything start set up: posted runnables, in-flight fresh fixes, sync scheduling
     * state, the tracker, location updates and the wake-up alarm. It then updates TrackingState
     * and leaves the foreground. With clearState it also queues an immediate sync.
     */
    fun stopTracking(clearState: Boolean) {
        mainHandler.removeCallbacks(heartbeatRunnable)
        mainHandler.removeCallbacks(syncRunnable)
        // Running each cancel action settles the in-flight fresh-location requests and releases
        // their wake locks.
        pendingRunnables.toList().also { pendingRunnables.clear() }.forEach { it.run() }
        syncScheduled = false
        syncDueAtMs = Long.MAX_VALUE
        recheckPending = false
        tracker.reset()
        cancelLocationUpdates()
        networkNeedsRecheck = false
        val alarmManager = getSystemService(AlarmManager::class.java)
        if (alarmManager != null) {
            val pendingIntent = PendingIntent.getBroadcast(
                this,
                42009,
                Intent(this, DriverHeartbeatAlarmReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The PendingIntent is built identically to the one in start so cancel finds and
            // removes that alarm.
            alarmManager.cancel(pendingIntent)
        }
        TrackingState.stopTracking(this, clearState)
        if (clearState) {
            LocationSyncScheduler.enqueueLocationSync(this, true)
        }
        // The notification is removed together with leaving the foreground. stopSelf follows,
        // which leads to onDestroy.
        stopForeground(STOP_FOREGROUND_REMOVE)
        foreground = false
        stopSelf()
    }

    companion object {
        private const val NETWORK_RECOVERY_COOLDOWN_MS = 10_000L

        /**
         * Set in onCreate and cleared in onDestroy only while it still refers to the instance
         * being destroyed.
         */
        @Volatile
        @JvmField
        var instance: DriverLocationService? = null

        /**
         * Records each network change, but acts only on a down-to-up transition. An unknown
         * previous state (null) is not treated as down.
         */
        @JvmStatic
        fun handleNetworkState(service: DriverLocationService, available: Boolean) {
            synchronized(service) {
                val previous = service.networkAvailable
                service.networkAvailable = available
                TrackingState.recordNetworkValidated(service, available)
                DriverNotifications.notifyTrackingStatus(service)
                // Nothing more happens when the network is lost or when it was already up or
                // unknown.
                if (!available || previous != false) {
                    return
                }
                // Posted to the main thread so scheduleNext runs on the handler thread like its
                // other callers.
                service.mainHandler.post {
                    service.scheduleNext(TrackingState.getMode(service), true)
                }
                // A failing count query is treated as an empty queue, which skips recovery.
                val pending = runCatching { service.database.pendingCount() }.getOrDefault(0)
                val now = SystemClock.elapsedRealtime()
                val sinceLastRecovery = service.lastRecoveryAtMs?.let { (now - it).coerceAtLeast(0L) }
                // Example: recoveries at elapsed 50_000 and then 55_000 are only 5_000 ms apart,
                // so the second is skipped. A third at 61_000 proceeds and bumps
                // network_recovery_count.
                if (previous == false && pending > 0 &&
                    (sinceLastRecovery == null || sinceLastRecovery >= NETWORK_RECOVERY_COOLDOWN_MS)
                ) {
                    service.lastRecoveryAtMs = now
                    val recoveredAt = TrackingState.nowIsoString()
                    val preferences = service.getSharedPreferences("dorravex_driver_tracking", Context.MODE_PRIVATE)
                    preferences.edit()
                        .putString("last_network_recovery_at", recoveredAt)
                        .putInt("network_recovery_count", preferences.getInt("network_recovery_count", 0) + 1)
                        .apply()
                    LocationSyncScheduler.enqueueLocationSync(service, true)
                    service.mainHandler.post {
                        service.requestFreshLocation()
                    }
                }
            }
        }

        /**
         * Emits each recorded real fix to the plugin as "trackingSample". speedMps is omitted when
         * absent or not finite, bearingDegrees only when the location has a bearing, and rideId
         * when it is null.
         */
        @JvmStatic
        fun sendTrackingSample(
            location: Location,
            sample: QualityLocation,
            capturedAt: String,
            mode: String,
            rideId: String?,
            sequence: Long,
        ) {
            val payload = JSObject().apply {
                put("lat", sample.latitude)
                put("lng", sample.longitude)
                put("accuracy", sample.accuracyM)
                sample.speedMps?.takeIf { it.isFinite() }?.let { put("speedMps", it) }
                if (location.hasBearing()) put("bearingDegrees", location.bearing.toDouble())
                put("capturedAtMs", sample.capturedAtMs)
                put("lastSampleAt", capturedAt)
                put("mode", mode)
                rideId?.let { put("rideId", it) }
                put("sequence", sequence)
            }
            DorravexNativePlugin.emitEvent("trackingSample", payload, false, true)
        }

        /**
         * Stores one sample in the queue under the next persisted sequence, updates the
         * last-sample preferences and triggers syncing. Real fixes are also offered to the live
         * tracker, checked for arrival and emitted. Nothing happens when tracking is off, the
         * service is stopping or the mode is invalid.
         */
        @JvmStatic
        fun recordSample(
            service: DriverLocationService,
            location: Location,
            sample: QualityLocation,
            sourceFlags: Int,
        ) {
            // Flag 4 marks a real sample rather than a heartbeat; flag 8 allows a delayed sync.
            val heartbeat = (sourceFlags and 4) == 0
            val forceSync = (sourceFlags and 8) == 0
            val mode = TrackingState.getMode(service)
            if (!TrackingState.isRunning(service) || service.stopping || mode !in DriverStatuses.validStatuses) return

            // The first sample after start or a mode change always syncs immediately, even from a
            // heartbeat.
            val syncNow = service.firstSample || forceSync
            service.firstSample = false
            if (heartbeat) {
                service.lastHeartbeatElapsed = SystemClock.elapsedRealtime()
            } else {
                service.lastSampleElapsed = SystemClock.elapsedRealtime()
                service.lastSample = sample
            }
            val isoTimestamp = Instant.ofEpochMilli(sample.capturedAtMs).toString()
            val rideId = TrackingState.getRideId(service)
            // Read and increment run under the TrackingState lock, so concurrent callers in this
            // process never share a sequence number.
            val currentSequence = synchronized(TrackingState) {
                val preferences = service.getSharedPreferences(
                    "dorravex_driver_tracking",
                    Context.MODE_PRIVATE,
                )
                val nextSequence = preferences.getLong(
                    "sequence",
                    0L,
                ) + 1L
                preferences.edit().putLong("sequence", nextSequence)
                    .apply()
                nextSequence
            }
            // A constraint failure means the sequence already exists in location_samples. Any
            // other SQLite error drops the sample after reporting it.
            val insertedSequence: Long? = try {
                service.database.enqueue(currentSequence, location, isoTimestamp, mode, rideId)
                currentSequence
            } catch (error: SQLiteConstraintException) {
                // If the MAX query itself fails, the current sequence stands in as the database
                // maximum.
                val databaseMaximum = runCatching {
                    service.database.readableDatabase
                        .rawQuery("SELECT MAX(sequence) FROM location_samples", null)
                        .use { cursor ->
                            if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else 0L
                        }
                }.getOrDefault(currentSequence)
                val highestKnownSequence = maxOf(currentSequence, databaseMaximum)
                val newSequence = synchronized(TrackingState) {
                    val preferences = service.getSharedPreferences(
                        "dorravex_driver_tracking",
                        Context.MODE_PRIVATE,
                    )
                    // Example: stored sequence 41 gives currentSequence 42, which collides. The
                    // table maximum is 57, so the recovered sequence is max(42, 57) + 1 = 58.
                    val recoveredSequence = maxOf(
                        preferences.getLong("sequence", 0L),
                        maxOf(highestKnownSequence, 0L),
                    ) + 1L
                    // Commit synchronously before the recovered sequence is used.
                    preferences.edit()
                        .putLong("sequence", recoveredSequence)
                        .commit()
                    recoveredSequence
                }
                FirebaseCrashlytics.getInstance().apply {
                    setCustomKey("location_sequence_recovered", newSequence.toString())
                    recordException(error)
                }
                // Only one retry is made; a second failure drops the sample and reports it.
                try {
                    service.database.enqueue(newSequence, location, isoTimestamp, mode, rideId)
                    newSequence
                } catch (recoveryError: SQLiteException) {
                    FirebaseCrashlytics.getInstance().recordException(recoveryError)
                    null
                }
            } catch (error: SQLiteException) {
                FirebaseCrashlytics.getInstance().recordException(error)
                null
            }
            // Everything below runs only when the sample is in the queue.
            if (insertedSequence != null) {
                val locationElapsed = location.elapsedRealtimeNanos / 1_000_000
                service.getSharedPreferences("dorravex_driver_tracking", Context.MODE_PRIVATE)
                    .edit()
                    .putString("last_sample_at", isoTimestamp)
                    .putFloat("last_accuracy_m", sample.accuracyM.toFloat())
                    .putLong(
                        "last_latitude",
                        sample.latitude.toBits()
                    )
                    .putLong(
                        "last_longitude",
                        sample.longitude.toBits()
                    )
                    .apply {
                        // A fix with no elapsed time stores none, so readers do not see a stale
                        // value from an older fix.
                        if (locationElapsed > 0L) {
                            putLong("last_sample_elapsed_ms", locationElapsed)
                        } else {
                            remove("last_sample_elapsed_ms")
                        }
                    }
                    .apply()
                // Only non-live modes queue a sync here, with delay 0 on syncNow, 30_000 ms for
                // "in_trip" or "assigned", and 10_000 ms otherwise. Live modes rely on
                // scheduleNext.
                if (GeoUtils.liveIntervalMs(mode) == null) {
                    val delayMillis = when {
                        syncNow -> 0L
                        mode == "in_trip" -> 30_000L
                        mode == "assigned" -> 30_000L
                        else -> 10_000L
                    }
                    LocationSyncScheduler.enqueueLocationSync(
                        service,
                        syncNow,
                        delayMillis,
                        "sample",
                    )
                }
                // Every stored sample, heartbeats included, also schedules a service-side sync,
                // immediate when syncNow is true.
                service.scheduleNext(mode, syncNow)
                // Heartbeats are stored and synced, but are not sent to the live tracker, the
                // arrival check or the plugin.
                if (!heartbeat) {
                    service.offerSample(location, sample, insertedSequence)
                    service.checkArrival(sample, mode)
                    sendTrackingSample(location, sample, isoTimestamp, mode, rideId, insertedSequence)
                }
                // The status notification refreshes on each stored sample only in non-live modes.
                if (GeoUtils.liveIntervalMs(mode) == null) {
                    DriverNotifications.notifyTrackingStatus(service)
                }
            }
        }

        /**
         * Converts a fused-location fix into a QualityLocation whose wall-clock time is backdated
         * by the fix's age. The elapsed time is kept only when the fix reports one.
         */
        @JvmStatic
        fun toSample(location: Location, receivedAt: Long): QualityLocation {
            val elapsedNanos = location.elapsedRealtimeNanos
            val currentNanos = SystemClock.elapsedRealtimeNanos()
            // Example: receivedAt 1_000_000 ms, current elapsed 50_000_000_000 ns, fix elapsed
            // 48_000_000_000 ns gives an age of 2_000 ms and a time of 998_000. A fix time ahead
            // of now is clamped to age 0.
            val inferredTime = if (elapsedNanos > 0L && currentNanos > 0L) {
                receivedAt - ((currentNanos - elapsedNanos) / 1_000_000)
                    .coerceAtLeast(0L)
            } else {
                receivedAt
            }
            return QualityLocation(
                location.latitude,
                location.longitude,
                location.accuracy.toDouble(),
                if (location.hasSpeed()) location.speed.toDouble() else null,
                inferredTime,
                (elapsedNanos / 1_000_000).takeIf { elapsedNanos > 0L },
            )
        }
    }
}
