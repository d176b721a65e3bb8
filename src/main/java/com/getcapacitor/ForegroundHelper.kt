package com.getcapacitor

import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.functions.HttpsCallableResult
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.work.impl.WorkDatabase
import com.getcapacitor.plugin.SystemBars
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import java.io.BufferedWriter
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicMarkableReference
import app.dorravex.GeoPoint
import app.dorravex.LiveLocationTracker
import app.dorravex.PendingSample
import app.dorravex.SendOutcome
import app.dorravex.ServerClock
import app.dorravex.TrackingState
import app.common.PendingRequestCheck
import com.google.firebase.functions.FirebaseFunctions

/**
 * Runnable shared by several deferred tasks; [a] selects the task that [run] performs.
 */
class a_2 : Runnable {

    val a: Int
    val d: Any?
    val e: Any?
    val b: Any?
    val c: Any?

    constructor(
        first: Any?,
        second: Any?,
        third: Any?,
        fourth: Any?,
        kind: Int
    ) {
        this.a = kind
        this.d = first
        this.e = second
        this.b = third
        this.c = fourth
    }

    /**
     * Unlike the other constructor, this stores the String in b and the second argument in e.
     */
    constructor(
        first: Any?,
        name: String?,
        second: Any?,
        third: Any?,
        kind: Int
    ) {
        this.a = kind
        this.d = first
        this.b = name
        this.e = second
        this.c = third
    }

    override fun run() {
        when (a) {
            0 -> {
                val bridge = d as Bridge
                val pluginHandle = e as PluginHandle
                val methodName = b as String?
                val call = c as PluginCall
                try {
                    pluginHandle.invoke(call, methodName)
                    // A kept-alive call is saved in the bridge, under its callback id.
                    if (call.isKeptAlive) {
                        bridge.savedCalls.put(call.callbackId, call)
                    }
                } catch (exception: PluginLoadException) {
                    // These two exception kinds are logged and swallowed so run returns normally.
                    Logger.error("Unable to execute plugin method", exception)
                } catch (exception2: InvalidPluginMethodException) {
                    Logger.error("Unable to execute plugin method", exception2)
                } catch (exception3: Exception) {
                    Logger.error("Serious error executing plugin", exception3)
                    // Any other failure is rethrown wrapped and leaves run.
                    throw RuntimeException(exception3)
                }
            }
            1 -> {
                val mutableStateFlow = d as SystemBars?
                SystemBars.e(mutableStateFlow, b as String?, e as String?, c as PluginCall?)
            }
            2 -> {
                val list = d as List<*>
                val workerContract = e as l2.k_2
                val workerDatabase = b as d2.b_2?
                val database = c as WorkDatabase?
                for (listener in list) {
                    (listener as e2.g_2).a(workerContract.a)
                }
                // Every listener has already been called with the contract's a before this runs.
                e2.i_2.b(workerDatabase, database, list)
            }
            3 -> {
                val workRequestObserver = d as e3.a_2
                val transportContext = e as z2.j_2
                val backendName = transportContext.a
                val responseCallback = b as w2.g_2
                val event = c as z2.i_2?
                val logger = e3.a_2.f
                try {
                    val backend = workRequestObserver.c.a(backendName)
                    // An unregistered backend is reported to the callback as an
                    // IllegalArgumentException rather than thrown.
                    if (backend == null) {
                        val message = "Transport backend '$backendName' is not registered"
                        logger.warning(message)
                        responseCallback.c(IllegalArgumentException(message))
                    } else {
                        val decorated = (backend as x2.c_2).a(event)
                        (workRequestObserver.e as g3.h).Q(b7.i_2(workRequestObserver, transportContext, decorated, 3))
                        // The callback receives null only after the event has been handed to Q
                        // without error.
                        responseCallback.c(null)
                    }
                } catch (exception: Exception) {
                    // Lookup or scheduling failures go to the callback instead of propagating.
                    logger.warning("Error scheduling event " + exception.message)
                    responseCallback.c(exception)
                }
            }
            4 -> {
                val sessionData = d as k6.c_2
                val value = b as String?
                val metadata = e as Map<*, *>
                val rollouts = c as List<*>
                val crashReportFiles = sessionData.b as g6.h
                val atomicMarkableReference = sessionData.k as AtomicMarkableReference<*>
                // The user-data file is written only when a user id is set.
                if (atomicMarkableReference.reference as String? != null) {
                    val userId = atomicMarkableReference.reference as String?
                    val nativeSessionFile = crashReportFiles.a.g(value, "user-data")
                    var writer: BufferedWriter? = null
                    try {
                        val json = g6.g_2()
                        json.put("userId", userId)
                        val serialized = json.toString()
                        writer = BufferedWriter(OutputStreamWriter(FileOutputStream(nativeSessionFile), g6.h.b))
                        writer.write(serialized)
                        writer.flush()
                    } catch (exception4: Exception) {
                        Log.w("FirebaseCrashlytics", "Error serializing user metadata.", exception4)
                    } finally {
                        // Runs whether or not the write succeeded, and also when the writer was
                        // never opened.
                        e6.g_2.b(writer, "Failed to close user metadata file.")
                    }
                }
                // Empty metadata and empty rollouts are each skipped, without affecting the other.
                if (!metadata.isEmpty()) {
                    crashReportFiles.h(value, metadata, false)
                }
                if (!rollouts.isEmpty()) {
                    val rolloutsFile = crashReportFiles.a.g(value, "rollouts-state")
                    if (rollouts.isEmpty()) {
                        g6.h.g(rolloutsFile, "Rollout state is empty for session: $value")
                    } else {
                        var rolloutsWriter: BufferedWriter? = null
                        try {
                            val rolloutsJson = g6.h.e(rollouts)
                            rolloutsWriter = BufferedWriter(OutputStreamWriter(FileOutputStream(rolloutsFile), g6.h.b))
                            rolloutsWriter.write(rolloutsJson)
                            rolloutsWriter.flush()
                        } catch (exception5: Exception) {
                            Log.w("FirebaseCrashlytics", "Error serializing rollouts state.", exception5)
                            g6.h.f(rolloutsFile)
                        } finally {
                            e6.g_2.b(rolloutsWriter, "Failed to close rollouts state file.")
                        }
                    }
                }
            }
            else -> {
                val locationTracker = d as LiveLocationTracker
                val pendingSample = e as PendingSample?
                val pendingSamples = b as GeoPoint?
                val currentTimeMillis = c as Long?
                var sendOutcome: SendOutcome
                // Both checks return SKIPPED before any wake lock is taken or request is made.
                if (!PendingRequestCheck.hasPendingRequests(locationTracker.appContext)) {
                    sendOutcome = SendOutcome.SKIPPED
                } else if (FirebaseAuth.getInstance().currentUser == null) {
                    sendOutcome = SendOutcome.SKIPPED
                } else {
                    // keeps the device awake while the batch is uploaded
                    val wakeLock = runCatching {
                        // Lock type 1 is PowerManager.PARTIAL_WAKE_LOCK. If the lock cannot be
                        // created, the upload proceeds without it.
                        val systemService = locationTracker.appContext.getSystemService(PowerManager::class.java)
                        if (systemService != null) {
                            systemService.newWakeLock(1, "dorravex:live-location")?.also {
                                // Not reference-counted, so one release frees it however often it
                                // was acquired.
                                it.setReferenceCounted(false)
                                // The 15 s timeout frees the lock even if the upload outlasts it.
                                it.acquire(15000L)
                            }
                        } else {
                            null
                        }
                    }.getOrNull()
                    try {
                        // The token is fetched at most once and cached. The wait is capped at 10
                        // s, and a timeout reaches the catch below.
                        var token = locationTracker.clientId
                        if (token == null) {
                            token = Tasks.await(FirebaseInstallations.getInstance().id, 10L, TimeUnit.SECONDS) as String?
                            locationTracker.clientId = token
                        }
                        // The send time is taken before the call, so record gets both the send and
                        // receive times of this round trip.
                        val sentAtMillis = System.currentTimeMillis()
                        val callable = FirebaseFunctions.getInstance().getHttpsCallable("syncDriverLocationBatch").withTimeout(10L, TimeUnit.SECONDS)
                        // A null token throws here and is mapped by classifyFailure like any other
                        // failure.
                        val payload = ServerClock.buildSamplePayload(token!!, pendingSample!!, SystemClock.elapsedRealtime()) as Map<*, *>?
                        val result = Tasks.await(callable.call(payload), 12L, TimeUnit.SECONDS) as HttpsCallableResult
                        ServerClock.updateOffset(locationTracker.appContext, result.data, sentAtMillis, System.currentTimeMillis(), SystemClock.elapsedRealtime())
                        val map = result.data as? Map<*, *>
                        // Only an explicit false ends the ride. A missing key or a non-map result
                        // counts as SENT.
                        if (map?.get("rideActive") == false) {
                            sendOutcome = SendOutcome.RIDE_ENDED
                        } else {
                            val elapsedRealtime = SystemClock.elapsedRealtime()
                            // Refreshes at most once per 30 s of elapsed realtime. With a refresh
                            // at 100000, a send at 120000 skips and one at 130000 refreshes.
                            if (elapsedRealtime - locationTracker.lastStateRefresh >= 30000L) {
                                locationTracker.lastStateRefresh = elapsedRealtime
                                TrackingState.recordLiveSent(locationTracker.appContext)
                            }
                            sendOutcome = SendOutcome.SENT
                        }
                    } catch (exception: Exception) {
                        sendOutcome = locationTracker.classifyFailure(exception)
                    } finally {
                        runCatching {
                            // isHeld is checked because the timeout may already have freed the
                            // lock. Release errors are swallowed.
                            if (wakeLock != null && wakeLock.isHeld) {
                                wakeLock.release()
                            }
                        }
                    }
                }
                // Every outcome, SKIPPED included, is passed to the tracker's handler thread.
                locationTracker.mainHandler.post(y_2(locationTracker, pendingSample, sendOutcome, pendingSamples, currentTimeMillis, 2))
            }
        }
    }
}
