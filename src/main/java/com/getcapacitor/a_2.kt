/*
 * Runs one deferred job chosen by kind, reading its inputs from the four slots d, e, b and c. The
 * jobs are a Capacitor plugin method call, a SystemBars step, cancelling and rescheduling
 * WorkManager work, scheduling a data-transport event, and writing a Crashlytics session's user
 * id, keys and rollouts. Any other kind runs one live-location upload. The upload reads and
 * updates the LiveLocationTracker's cached installation id and last refresh time, and ends by
 * posting a y_2 of kind 2 to the tracker's handler, which applies the outcome. The two
 * constructors differ only in which slot gets the second and third arguments, so a job's casts
 * depend on which one built it.
 */
package com.getcapacitor

import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.work.Configuration
import androidx.work.impl.Scheduler
import androidx.work.impl.Schedulers
import androidx.work.impl.WorkDatabase
import androidx.work.impl.model.WorkGenerationalId
import app.common.FirebaseInitCheck
import com.getcapacitor.plugin.SystemBars
import com.google.android.datatransport.TransportScheduleCallback
import com.google.android.datatransport.runtime.EventInternal
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.backends.TransportBackend
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.internal.common.CommonUtils
import com.google.firebase.crashlytics.internal.metadata.MetaDataStore
import com.google.firebase.crashlytics.internal.metadata.UserMetadata
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.installations.FirebaseInstallations
import java.io.BufferedWriter
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.concurrent.TimeUnit
import app.dorravex.GeoPoint
import app.dorravex.LiveLocationTracker
import app.dorravex.PendingSample
import app.dorravex.SendOutcome
import app.dorravex.ServerClock
import app.dorravex.TrackingState

/**
 * Runnable shared by several deferred tasks; [kind] selects the task that [run] performs.
 */
class a_2 : Runnable {

    /**
     * Kinds 0 to 4 each have a branch; every other value runs the live-location upload.
     */
    val kind: Int
    /**
     * The first constructor argument always lands in d and the fourth in c; b and e swap between
     * the two constructors.
     */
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
        this.kind = kind
        this.d = first
        this.e = second
        this.b = third
        this.c = fourth
    }

    /**
     * Unlike the other constructor, this stores its second (String) argument in b and its third in e.
     */
    constructor(
        first: Any?,
        second: String?,
        third: Any?,
        fourth: Any?,
        kind: Int
    ) {
        this.kind = kind
        this.d = first
        this.b = second
        this.e = third
        this.c = fourth
    }

    /**
     * Each branch casts its slots before any try block, so a slot of the wrong type throws
     * ClassCastException straight out of run.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val bridge = d as Bridge
                val pluginHandle = e as PluginHandle
                val methodName = b as String?
                val call = c as PluginCall
                try {
                    // The kept-alive check below runs only when invoke returned without throwing,
                    // so a failed call is never saved.
                    pluginHandle.invoke(call, methodName)
                    // A kept-alive call is saved in the bridge, under its callback id.
                    if (call.isKeptAlive) {
                        // A call whose callback id is already saved replaces the earlier entry.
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
                // systemBars may be null here; it is passed on with the strings from b and e and
                // the call from c.
                val systemBars = d as SystemBars?
                SystemBars.e(systemBars, b as String?, e as String?, c as PluginCall?)
            }
            2 -> {
                // An element that is not a Scheduler throws mid-loop, after the elements before it
                // have already cancelled and before anything is rescheduled.
                val list = d as List<*>
                // Only workSpecId is passed to cancel; the generation part of the id is not used.
                val workId = e as WorkGenerationalId
                val configuration = b as Configuration?
                val database = c as WorkDatabase?
                for (scheduler in list) {
                    (scheduler as Scheduler).cancel(workId.workSpecId)
                }
                // Every scheduler has cancelled the work before it is scheduled again.
                Schedulers.schedule(configuration, database, list)
            }
            3 -> {
                val scheduler = d as DefaultScheduler
                val transportContext = e as TransportContext
                val backendName = transportContext.backendName
                val responseCallback = b as TransportScheduleCallback
                val event = c as EventInternal?
                val logger = DefaultScheduler.LOGGER
                try {
                    // A name with no registered backend gives null, which is handled below without
                    // an exception.
                    val backend = scheduler.backendRegistry.get(backendName)
                    // An unregistered backend is reported to the callback as an
                    // IllegalArgumentException rather than thrown.
                    if (backend == null) {
                        val message = "Transport backend '$backendName' is not registered"
                        logger.warning(message)
                        responseCallback.onSchedule(IllegalArgumentException(message))
                    } else {
                        // The critical section receives the backend's decorated event, not the
                        // original, along with the scheduler and context.
                        val decorated = (backend as TransportBackend).decorate(event)
                        (scheduler.guard as SynchronizationGuard).runCriticalSection(b7.i_2(scheduler, transportContext, decorated, 3))
                        // The callback receives null only after the event has been handed to the guard
                        // without error.
                        responseCallback.onSchedule(null)
                    }
                } catch (exception: Exception) {
                    // Lookup or scheduling failures go to the callback instead of propagating.
                    logger.warning("Error scheduling event " + exception.message)
                    responseCallback.onSchedule(exception)
                }
            }
            4 -> {
                val userMetadata = d as UserMetadata
                val sessionId = b as String?
                val metadata = e as Map<*, *>
                val rollouts = c as List<*>
                val metaDataStore = userMetadata.metaDataStore
                // userId holds a reference whose value may be null; it is read once for the check
                // and again for the write.
                val userIdReference = userMetadata.userId
                // The user-data file is written only when a user id is set.
                if (userIdReference.reference != null) {
                    val userId = userIdReference.reference
                    // The file is looked up for the session given in b, so each session has its
                    // own user-data file.
                    val userDataFile = metaDataStore.fileStore.getSessionFile(sessionId, "user-data")
                    var writer: BufferedWriter? = null
                    try {
                        // The JSON text is complete before the file is opened, and
                        // FileOutputStream truncates on open, so a serialization error leaves an
                        // existing file as it was.
                        val json = g6.g_2()
                        json.put("userId", userId)
                        val serialized = json.toString()
                        writer = BufferedWriter(OutputStreamWriter(FileOutputStream(userDataFile), MetaDataStore.UTF_8))
                        writer.write(serialized)
                        writer.flush()
                    } catch (exception4: Exception) {
                        // A failed write is only logged; the key and rollout steps below still
                        // run.
                        Log.w("FirebaseCrashlytics", "Error serializing user metadata.", exception4)
                    } finally {
                        // Runs whether or not the write succeeded, and also when the writer was
                        // never opened.
                        CommonUtils.closeOrLog(writer, "Failed to close user metadata file.")
                    }
                }
                // Empty metadata and empty rollouts are each skipped, without affecting the other.
                if (!metadata.isEmpty()) {
                    // Key data is written even when the user id is unset or its file could not be
                    // written.
                    metaDataStore.writeKeyData(sessionId, metadata, false)
                }
                if (!rollouts.isEmpty()) {
                    val rolloutsFile = metaDataStore.fileStore.getSessionFile(sessionId, "rollouts-state")
                    if (rollouts.isEmpty()) {
                        MetaDataStore.safeDeleteCorruptFile(rolloutsFile, "Rollout state is empty for session: $sessionId")
                    } else {
                        var rolloutsWriter: BufferedWriter? = null
                        try {
                            // As with the user id, the JSON is built before the file is opened and
                            // truncated.
                            val rolloutsJson = MetaDataStore.rolloutsStateToJson(rollouts)
                            rolloutsWriter = BufferedWriter(OutputStreamWriter(FileOutputStream(rolloutsFile), MetaDataStore.UTF_8))
                            rolloutsWriter.write(rolloutsJson)
                            rolloutsWriter.flush()
                        } catch (exception5: Exception) {
                            Log.w("FirebaseCrashlytics", "Error serializing rollouts state.", exception5)
                            // A failure at any step, including one before the file was opened,
                            // deletes the rollouts file.
                            MetaDataStore.safeDeleteCorruptFile(rolloutsFile)
                        } finally {
                            CommonUtils.closeOrLog(rolloutsWriter, "Failed to close rollouts state file.")
                        }
                    }
                }
            }
            else -> {
                // The previous point and send time in b and c are not used here; they travel on to
                // y_2 so that it can restore them when nothing was sent.
                val locationTracker = d as LiveLocationTracker
                val pendingSample = e as PendingSample?
                val previousPoint = b as GeoPoint?
                val previousSentAtMs = c as Long?
                var sendOutcome: SendOutcome
                // Both checks return SKIPPED before any wake lock is taken or request is made.
                if (!FirebaseInitCheck.isInitialized(locationTracker.appContext)) {
                    sendOutcome = SendOutcome.SKIPPED
                } else if (FirebaseAuth.getInstance().currentUser == null) {
                    sendOutcome = SendOutcome.SKIPPED
                } else {
                    // keeps the device awake while the batch is uploaded
                    val wakeLock = runCatching {
                        // If the lock cannot be created, the upload proceeds without it.
                        val systemService = locationTracker.appContext.getSystemService(PowerManager::class.java)
                        // A null PowerManager also leaves the upload without a lock.
                        if (systemService != null) {
                            // The tag names this lock in the platform's wake-lock reporting.
                            systemService.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dorravex:live-location")?.also {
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
                        // The installation id is fetched at most once and cached. The wait is
                        // capped at 10 s, and a timeout reaches the catch below.
                        var installationId = locationTracker.installationId
                        if (installationId == null) {
                            // The id is stored only after the wait succeeds, so a failed or
                            // timed-out lookup is tried again on the next send.
                            installationId = Tasks.await(FirebaseInstallations.getInstance().id, 10L, TimeUnit.SECONDS)
                            locationTracker.installationId = installationId
                        }
                        // The send time is taken before the call, so updateOffset gets both the send
                        // and receive times of this round trip.
                        val sentAtMillis = System.currentTimeMillis()
                        // The 12 s wait below outlasts this 10 s callable timeout, so the
                        // callable's own timeout normally ends a slow call first.
                        val callable = FirebaseFunctions.getInstance().getHttpsCallable("syncDriverLocationBatch").withTimeout(10L, TimeUnit.SECONDS)
                        // A null installation id throws here and is mapped by classifyFailure like
                        // any other failure.
                        val payload = ServerClock.buildSamplePayload(installationId!!, pendingSample!!, SystemClock.elapsedRealtime())
                        // Blocks this thread until the backend answers, the callable times out or
                        // 12 s pass.
                        val result = Tasks.await(callable.call(payload), 12L, TimeUnit.SECONDS)
                        // The answer goes to ServerClock before it is inspected, so the offset is
                        // updated for a ride-ended answer too.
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
                                // The refresh time is stored before the record is written, so if
                                // the record throws, the next refresh is still held back 30 s and
                                // the outcome comes from classifyFailure.
                                locationTracker.lastStateRefresh = elapsedRealtime
                                TrackingState.recordLiveSent(locationTracker.appContext)
                            }
                            sendOutcome = SendOutcome.SENT
                        }
                    } catch (exception: Exception) {
                        // Any exception from the id lookup, the payload, the call or the state
                        // refresh becomes whatever outcome classifyFailure returns.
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
                locationTracker.mainHandler.post(y_2(locationTracker, pendingSample, sendOutcome, previousPoint, previousSentAtMs, 2))
            }
        }
    }
}
