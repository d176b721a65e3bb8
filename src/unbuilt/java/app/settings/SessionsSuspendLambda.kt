// Gives access to the standard library's internal coroutine support (SuspendLambda, throwOnFailure, Result.Failure).
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.settings

import android.util.Log
import app.atomic.AtomicCounter
import app.channels.ChannelClosed
import app.channels.ChannelOutcome
import app.channels.MessageChannel
import app.channels.ProducerChannel
import app.channels.ProducerCoroutineChannel
import app.channels.ReceiveQueue
import app.connection.ConnectionHandle
import app.constraints.ConstraintStateListener
import app.constraints.TrackedConstraint
import app.coroutines.CoroutineFunctions
import app.coroutines.TaskScope
import app.database.InvalidationRefresher
import app.datastore.DataHolder
import app.datastore.InitializerApi
import app.datastore.MessageActor
import app.datastore.SingleProcessStore
import app.datastore.StoreMessage
import app.firebase.FirebaseAppInstance
import app.flow.DataFlow
import app.flow.FlowEmitter
import app.flow.FlowFunctions
import app.flow.FlowSource
import app.listeners.AppLifecycleListener
import app.logging.WorkLogger
import app.maps.MapInstance
import app.mapview.MapHandle
import app.preferences.PreferenceKey
import app.preferences.PreferencesEditLambda
import app.preferences.StoredPreferences
import app.registry.SubscriberRegistry
import app.sessions.PublishSessionTask
import app.sessions.SessionCoordinator
import app.sessions.SessionDataUpdate
import app.sessions.SessionLifecycleHandler
import app.sessions.SessionPublisherImpl
import app.sessions.SessionSnapshot
import app.sessions.SessionUpdateSource
import app.sessions.SessionsInitializer
import app.storage.EditBlock
import app.storage.EditableDataStorage
import app.subscribers.SubscriberEntry
import app.support.ChannelAwait
import app.support.MigrationRunner
import app.trackers.StateTracker
import app.trackers.Trackers
import app.work.ConstraintsNotMetState
import app.work.NetworkRequestConstraints
import app.work.NetworkRequestController
import app.work.RemoveListenerAction
import com.getcapacitor.JSObject
import org.json.JSONException
import org.json.JSONObject
import java.util.Arrays
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.createFailure
import kotlin.jvm.internal.Ref
import kotlin.throwOnFailure

/**
 * Suspend lambda shared by several coroutine blocks; [caseId] selects the block that runs.
 */
class SessionsSuspendLambda : SuspendLambda, Function2<Any?, Any?, Any?> {
    /**
     * Resume point of the state machine. 0 means the block has not started yet. 1, or 2 in cases
     * 16, 17 and the last branch, names the suspension point to continue from. Each branch sets it
     * just before calling something that may suspend. Any value a branch does not expect makes
     * invokeSuspend throw IllegalStateException.
     */
    @JvmField
    var label: Int = 0

    /**
     * Fixed at construction and never changed. It selects the branch in create, invoke and
     * invokeSuspend. Values 0 to 17 have their own branches, and any other value runs the last
     * branch; create always gives copies from that branch the id 18.
     */
    @JvmField
    val caseId: Int

    /**
     * First input of the block. Cases 0, 2, 9, 10, 11, 12, 13 and 15 fill it in create from the
     * value passed to invoke; the other cases keep what the constructor stored. Case 16 also uses
     * it as scratch space to hold the consumer lambda across a receive suspension.
     */
    @JvmField
    var argument: Any? = null

    /**
     * Second input of the block, set once. Each branch casts it without a check to its own type,
     * for example RemoteSettingsFetcher in case 0 or MessageActor in case 16.
     */
    @JvmField
    val captured: Any?

    /**
     * Block 14: runs [block] on the value held by [holder].
     */
    constructor(block: Function2<Any?, Any?, Any?>, holder: DataHolder?, completion: Continuation<Any?>?) : super(2, completion) {
        // Storing the block typed as SuspendLambda matters because branch 14 of create and
        // invokeSuspend cast argument back through SuspendLambda. Any block that is not a
        // SuspendLambda fails right here with ClassCastException.
        this.caseId = 14
        this.argument = block as SuspendLambda
        this.captured = holder
    }

    /**
     * Stores the block's argument and captured value.
     */
    constructor(argument: Any?, captured: Any?, completion: Continuation<Any?>?, caseId: Int) : super(2, completion) {
        // The caller must pass a caseId whose branch expects these argument and captured types.
        // The casts are unchecked, so a mismatch only shows up as a ClassCastException when create
        // or invokeSuspend reaches that branch.
        this.caseId = caseId
        this.argument = argument
        this.captured = captured
    }

    /**
     * Stores only the captured value; the argument is set later by [create].
     */
    constructor(captured: Any?, completion: Continuation<Any?>?, caseId: Int) : super(2, completion) {
        // Cases built this way usually take their argument from the value given to create. Case 16
        // leaves it null until its receive loop stores the consumer there.
        this.caseId = caseId
        this.captured = captured
    }

    /**
     * Builds a fresh instance with label 0 for each start, so one template can be started many
     * times. Both inputs are copied across. For cases 0, 2, 9, 10, 11, 12, 13 and 15, value
     * becomes the new argument. Cases 1, 3 to 8, 14, 17 and the last branch ignore value and reuse
     * the template's argument. Case 16 ignores value and carries no argument.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = completion as Continuation<Any?>
        val created: SessionsSuspendLambda
        when (caseId) {
            0 -> {
                created = SessionsSuspendLambda(captured as RemoteSettingsFetcher?, continuation, 0)
                created.argument = value
            }
            1 -> created = SessionsSuspendLambda(argument as NetworkRequestController?, captured as ProducerChannel?, continuation, 1)
            2 -> {
                created = SessionsSuspendLambda(captured as TrackedConstraint?, continuation, 2)
                created.argument = value
            }
            3 -> created = SessionsSuspendLambda(argument as InvalidationRefresher?, captured as Function0<*>?, continuation, 3)
            4 -> created = SessionsSuspendLambda(argument as Function2<Any?, Any?, Any?>?, captured as ConnectionHandle?, continuation, 4)
            5 -> created = SessionsSuspendLambda(argument as Function2<Any?, Any?, Any?>?, captured as Ref.ObjectRef<*>?, continuation, 5)
            6 -> created = SessionsSuspendLambda(argument as EditableDataStorage?, captured as Function1<*, *>?, continuation, 6)
            7 -> created = SessionsSuspendLambda(argument as EditableDataStorage?, captured as PreferenceKey?, continuation, 7)
            8 -> created = SessionsSuspendLambda(argument as MapInstance?, captured as MapHandle?, continuation, 8)
            9 -> {
                created = SessionsSuspendLambda(captured as MessageChannel?, continuation, 9)
                created.argument = value
            }
            10 -> {
                created = SessionsSuspendLambda(captured as FlowSource?, continuation, 10)
                created.argument = value
            }
            11 -> {
                created = SessionsSuspendLambda(captured as FlowSource?, continuation, 11)
                created.argument = value
            }
            12 -> {
                created = SessionsSuspendLambda(captured as FlowEmitter?, continuation, 12)
                created.argument = value
            }
            13 -> {
                created = SessionsSuspendLambda(captured as List<*>?, continuation, 13)
                created.argument = value
            }
            // Case 14 goes through the three-argument constructor, which fixes caseId to 14 and
            // needs the block to be a SuspendLambda.
            14 -> created = SessionsSuspendLambda((argument as SuspendLambda) as Function2<Any?, Any?, Any?>, captured as DataHolder?, continuation)
            15 -> {
                created = SessionsSuspendLambda(captured as SingleProcessStore?, continuation, 15)
                created.argument = value
            }
            16 -> created = SessionsSuspendLambda(captured as MessageActor?, continuation, 16)
            17 -> created = SessionsSuspendLambda(argument as SessionsInitializer?, captured as SessionLifecycleHandler?, continuation, 17)
            else -> created = SessionsSuspendLambda(argument as SessionCoordinator?, captured as SessionSnapshot?, continuation, 18)
        }
        // The cast is unchecked: the object is a SessionsSuspendLambda whose completion is the
        // continuation passed in.
        return created as Continuation<Unit>
    }

    /**
     * p1 is the block's value and p2 its continuation. Each call creates a new instance through
     * create and starts it at once with a successful Unit result. It returns either the block's
     * result or COROUTINE_SUSPENDED, and in the second case p2 is resumed later. Where create
     * ignores the value, the cast on p1 only checks its declared type.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (caseId) {
            // The JSONObject passed as p1 becomes argument and is parsed by branch 0 of
            // invokeSuspend.
            0 -> (create(p1 as JSONObject?, p2 as Continuation<*>) as SessionsSuspendLambda).invokeSuspend(Result.success(Unit))
            1 -> (create(p1 as TaskScope?, p2 as Continuation<*>) as SessionsSuspendLambda).invokeSuspend(Result.success(Unit))
            2 -> (create(p1 as ProducerChannel?, p2 as Continuation<*>) as SessionsSuspendLambda).invokeSuspend(Result.success(Unit))
            3 -> (create(p1 as TaskScope?, p2 as Continuation<*>) as SessionsSuspendLambda).invokeSuspend(Result.success(Unit))
            4 -> (create(p1 as TaskScope?, p2 as Continuation<*>) as SessionsSuspendLambda).invokeSuspend(Result.success(Unit))
            5 -> (create(p1 as TaskScope?, p2 as Continuation<*>) as SessionsSuspendLambda).invokeSuspend(Result.success(Unit))
            6 -> (create(p1 as TaskScope?, p2 as Continuation<*>) as SessionsSuspendLambda).invokeSuspend(Result.success(Unit))
            7 -> (create(p1 as TaskScope?, p2 as Continuation<*>) as SessionsSuspendLambda).invokeSuspend(Result.success(Unit))
            8 -> (create(p1 as TaskScope?, p2 as Continuation<*>) as SessionsSuspendLambda).invokeSuspend(Result.success(Unit))
            9 -> (create(p1 as TaskScope?, p2 as Continuation<*>) as SessionsSuspendLambda).invokeSuspend(Result.success(Unit))
            10 -> (create(p1 as ProducerChannel?, p2 as Continuation<*>) as SessionsSuspendLambda).invokeSuspend(Result.success(Unit))
            11 -> (create(p1 as FlowEmitter?, p2 as Continuation<*>) as SessionsSuspendLambda).invokeSuspend(Result.success(Unit))
            // No cast is made here because case 12 emits p1 unchanged, whatever its type.
            12 -> (create(p1, p2 as Continuation<*>) as SessionsSuspendLambda).invokeSuspend(Result.success(Unit))
            13 -> (create(p1 as InitializerApi?, p2 as Continuation<*>) as SessionsSuspendLambda).invokeSuspend(Result.success(Unit))
            14 -> (create(p1 as TaskScope?, p2 as Continuation<*>) as SessionsSuspendLambda).invokeSuspend(Result.success(Unit))
            15 -> (create(p1 as StoreMessage?, p2 as Continuation<*>) as SessionsSuspendLambda).invokeSuspend(Result.success(Unit))
            16 -> (create(p1 as TaskScope?, p2 as Continuation<*>) as SessionsSuspendLambda).invokeSuspend(Result.success(Unit))
            17 -> (create(p1 as TaskScope?, p2 as Continuation<*>) as SessionsSuspendLambda).invokeSuspend(Result.success(Unit))
            else -> (create(p1 as TaskScope?, p2 as Continuation<*>) as SessionsSuspendLambda).invokeSuspend(Result.success(Unit))
        }
    }

    /**
     * Single entry point for the first run (label 0) and for every resume. result holds either the
     * value the suspended call produced or its exception. Each branch reads label to know where to
     * continue, rethrows a failed result through throwOnFailure or getOrThrow, and returns
     * COROUTINE_SUSPENDED when a callee suspends. The continuation then re-enters the same branch
     * with the next label.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (caseId) {
            0 -> {
                // Case 0 turns fetched JSON settings into a SettingsConfig and stores it in the
                // fetcher's settings cache.
                val settings = captured as RemoteSettingsFetcher
                val suspended = COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        // Only labels 0 and 1 are valid for this branch; a resume at label 1 only
                        // checks for failure and ends with Unit.
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    val json = argument as JSONObject
                    Log.d("FirebaseSessions", "Fetched settings: $json")
                    // Fields stay null when "app_quality" or one of its keys is absent, and
                    // SettingsConfig receives those nulls as they are.
                    var sessionsEnabled: Boolean? = null
                    var samplingRate: Double? = null
                    var sessionTimeoutSeconds: Int? = null
                    var cacheDuration: Int? = null
                    if (json.has("app_quality")) {
                        val appQuality = json.get("app_quality") as JSONObject
                        // Values parsed before a failure are kept.
                        try {
                            // Example: {"app_quality":{"sessions_enabled":true}} yields
                            // sessionsEnabled true, samplingRate, sessionTimeoutSeconds and
                            // cacheDuration null, and the default cache duration below.
                            sessionsEnabled = if (appQuality.has("sessions_enabled")) appQuality.get("sessions_enabled") as Boolean? else null
                            samplingRate = if (appQuality.has("sampling_rate")) appQuality.get("sampling_rate") as Double? else null
                            sessionTimeoutSeconds = if (appQuality.has("session_timeout_seconds")) appQuality.get("session_timeout_seconds") as Int? else null
                            if (appQuality.has("cache_duration")) {
                                cacheDuration = appQuality.get("cache_duration") as Int?
                            }
                        } catch (e: JSONException) {
                            // Only JSONException is caught and logged here; the config is still
                            // built and saved with whatever fields were read before it.
                            Log.e("FirebaseSessions", "Error parsing the configs remotely fetched: ", e)
                        }
                    }
                    val cache = settings.settingsCache
                    // A missing cache_duration falls back to the fetcher's defaultCacheDuration,
                    // so SettingsConfig always gets a duration.
                    val duration = cacheDuration ?: RemoteSettingsFetcher.defaultCacheDuration
                    // The fetch time is taken in milliseconds from the fetcher's time provider,
                    // after parsing.
                    val fetchedAt = settings.timeProvider.currentTime().ms
                    val configs = SettingsConfig(sessionsEnabled, samplingRate, sessionTimeoutSeconds, duration, fetchedAt)
                    // Set before updateConfigs so that, if it suspends, the resume lands in the
                    // label 1 path, which ends the block with Unit.
                    label = 1
                    if (cache.updateConfigs(configs, this) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }

            1 -> {
                val suspended = COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    label = 1
                    // Case 1 waits 1000 ms. On both the direct path and the resume path, control
                    // then reaches the log and send below.
                    if (CoroutineFunctions.delay(1000L, this) === suspended) {
                        return suspended
                    }
                }
                WorkLogger.get().debug(
                    NetworkRequestConstraints.TAG,
                    "NetworkRequestConstraintController didn't receive neither onCapabilitiesChanged/onLost callback, sending `ConstraintsNotMet` after 1000 ms"
                )
                // trySend takes no continuation, so nothing after the delay can suspend; the
                // branch returns Unit whatever the send does.
                val channel = captured as ProducerChannel?
                val notMet = ConstraintsNotMetState(7)
                (channel as ProducerCoroutineChannel).trySend(notMet)
                return Unit
            }

            2 -> {
                val suspended = COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    // Case 2 connects a producer channel to a tracker: the listener forwards
                    // constraint changes for the controller into the channel.
                    val channel = argument as ProducerChannel?
                    val controller = captured as TrackedConstraint
                    val listener = ConstraintStateListener(controller, channel)
                    val tracker: StateTracker = controller.tracker
                    // The tracker's listener set and current state are changed only while holding
                    // tracker.lock.
                    synchronized(tracker.lock) {
                        if (tracker.listeners.add(listener)) {
                            // Only the first listener triggers reading the system state and
                            // starting tracking. Later listeners reuse the currentState already
                            // held.
                            if (tracker.listeners.size == 1) {
                                tracker.currentState = tracker.readSystemState()
                                WorkLogger.get().debug(Trackers.TAG, tracker.javaClass.simpleName + ": initial state = " + tracker.currentState)
                                tracker.startTracking()
                            }
                            // A newly added listener gets the current state at once. If add
                            // returns false because the listener is already present, nothing is
                            // delivered.
                            listener.onConstraintChanged(tracker.currentState)
                        }
                    }
                    val removeListener = RemoveListenerAction(1, captured as TrackedConstraint?, listener)
                    label = 1
                    // The removal action for this listener is handed to awaitClose on the same
                    // channel; the branch suspends in that call and ends with Unit once it
                    // returns.
                    if (ChannelAwait.awaitClose(channel, removeListener, this) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }

            3 -> {
                // Case 3 runs a refresh and calls onComplete on every way out: success, failure of
                // the first call, failure delivered on resume, and a failed cast.
                val onComplete = captured as Function0<*>
                val suspended = COROUTINE_SUSPENDED
                val state = label
                var refreshed: Any? = null
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    try {
                        // On resume, the refresh result is read here; an exception it carries
                        // still runs onComplete before being rethrown.
                        refreshed = result.getOrThrow()
                    } catch (e: Throwable) {
                        onComplete()
                        throw e
                    }
                } else {
                    result.throwOnFailure()
                    try {
                        val refresher = argument as InvalidationRefresher?
                        label = 1
                        // refresh is a static helper that receives the refresher and this
                        // continuation; its immediate return value is checked for suspension.
                        refreshed = InvalidationRefresher.refresh(refresher, this)
                        if (refreshed === suspended) {
                            return suspended
                        }
                    } catch (e: Throwable) {
                        onComplete()
                        throw e
                    }
                }
                try {
                    // Checks that the refresh produced a Set or null; the value is not kept. A
                    // ClassCastException also runs onComplete before it propagates.
                    refreshed as Set<*>?
                } catch (e: Throwable) {
                    onComplete()
                    throw e
                }
                onComplete()
                return Unit
            }

            4 -> {
                // Case 4 passes the block's result straight through. returned starts as
                // COROUTINE_SUSPENDED, so a suspending block makes this branch suspend too, while
                // any other value is returned directly.
                var returned: Any? = COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    // On resume, the block's final value or exception arrives in result and
                    // becomes this branch's return value.
                    returned = result.getOrThrow()
                } else {
                    result.throwOnFailure()
                    val block = argument as Function2<Any?, Any?, Any?>
                    val connection = captured as ConnectionHandle?
                    label = 1
                    // This lambda is passed as the block's continuation, so when the block
                    // finishes it resumes this branch at label 1.
                    val outcome = block.invoke(connection, this)
                    if (outcome !== returned) {
                        returned = outcome
                    }
                }
                return returned
            }

            5 -> {
                var returned: Any? = COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    returned = result.getOrThrow()
                } else {
                    result.throwOnFailure()
                    val block = argument as Function2<Any?, Any?, Any?>
                    // Case 5 works like case 4, but reads the ObjectRef's element once when the
                    // block starts, so later changes to the ref are not seen by this call.
                    val element = (captured as Ref.ObjectRef<*>).element
                    label = 1
                    val outcome = block.invoke(element, this)
                    if (outcome !== returned) {
                        returned = outcome
                    }
                }
                return returned
            }

            6 -> {
                // Case 6 runs a preferences edit through the store and guards against edits nested
                // inside an edit callback.
                val storage = argument as EditableDataStorage
                // inEdit is held by the storage object; this branch sets it only for the length of
                // one updateData call.
                val inEdit = storage.inEdit
                val suspended = COROUTINE_SUSPENDED
                val state = label
                var updated: Any? = null
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    try {
                        updated = result.getOrThrow()
                    } catch (e: Throwable) {
                        inEdit.set(false)
                        throw e
                    }
                } else {
                    result.throwOnFailure()
                    // Precondition: no edit is in progress on this storage; otherwise it fails
                    // fast with the message below before touching the store.
                    if (inEdit.get() == true) {
                        throw IllegalStateException(
                            "Don't call JavaDataStorage.edit() from within an existing edit() callback.\n" +
                                "This causes deadlocks, and is generally indicative of a code smell.\n" +
                                "Instead, either pass around the initial `MutablePreferences` instance, or don't do everything in a single callback. "
                        )
                    }
                    // From here on, every exit path clears the flag: a thrown update, a failure on
                    // resume, a failed cast, and normal completion.
                    inEdit.set(true)
                    try {
                        val store = storage.store
                        // The captured function is the caller's edit transform; EditBlock wraps it
                        // for the update lambda handed to updateData.
                        val editBlock = EditBlock(captured as Function1<*, *>?, null)
                        label = 1
                        // The value updateData returns, either at once or on resume, is the
                        // updated preferences snapshot that this branch returns.
                        updated = store.updateData(PreferencesEditLambda(editBlock, null, 1), this)
                        if (updated === suspended) {
                            return suspended
                        }
                    } catch (e: Throwable) {
                        inEdit.set(false)
                        throw e
                    }
                }
                val preferences = try {
                    updated as StoredPreferences?
                } catch (e: Throwable) {
                    inEdit.set(false)
                    throw e
                }
                inEdit.set(false)
                return preferences
            }

            7 -> {
                val suspended = COROUTINE_SUSPENDED
                val state = label
                val current: Any?
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    current = result.getOrThrow()
                } else {
                    result.throwOnFailure()
                    // Case 7 reads one value for the captured key from the first value of the
                    // store's data flow. That value arrives directly or, after suspension, on
                    // resume.
                    val data = (argument as EditableDataStorage).store.delegate.data
                    label = 1
                    current = FlowFunctions.first(data, this)
                    if (current === suspended) {
                        return suspended
                    }
                }
                val preferences = current as StoredPreferences?
                if (preferences != null) {
                    val key = captured as PreferenceKey?
                    var stored = preferences.preferencesMap[key]
                    if (stored is ByteArray) {
                        // A stored byte array is returned as a copy, so changes by the caller do
                        // not touch the array held in the preferences map.
                        stored = Arrays.copyOf(stored, stored.size)
                    }
                    if (stored != null) {
                        return stored
                    }
                }
                // When the snapshot is null or the key has no entry, the result is -1L. For
                // example, a missing key returns -1L, not null.
                return -1L
            }

            8 -> {
                // Case 8 attaches the map handle, tells the plugin that the map is ready, signals
                // readyChannel once and then closes it.
                val mapInstance = argument as MapInstance
                val suspended = COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    mapInstance.map = captured as MapHandle?
                    val data = JSObject()
                    // The event sent to the plugin carries only the map's id under "mapId".
                    data.put("mapId", mapInstance.id)
                    mapInstance.plugin.notify("onMapReady", data)
                    val readyChannel = mapInstance.readyChannel
                    label = 1
                    // send may suspend. On resume, label 1 falls through to close, so the channel
                    // is closed on both paths.
                    if (readyChannel.send(true, this) === suspended) {
                        return suspended
                    }
                }
                // The branch returns whatever close returns, rather than Unit.
                return mapInstance.readyChannel.close(null)
            }

            9 -> {
                // Case 9 sends Unit on the captured channel and reports the outcome as a
                // ChannelOutcome instead of throwing.
                var element: Any? = Unit
                val suspended = COROUTINE_SUSPENDED
                val state = label
                val sendResult: Any?
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    // On resume, a failed send is turned into a Result.Failure by createFailure
                    // instead of being rethrown.
                    sendResult = try {
                        result.throwOnFailure()
                        element
                    } catch (e: Throwable) {
                        createFailure(e)
                    }
                } else {
                    result.throwOnFailure()
                    val channel = captured as MessageChannel
                    sendResult = try {
                        label = 1
                        // The try also covers send's immediate failure, so an exception thrown
                        // synchronously gets the same handling as one delivered on resume.
                        if (channel.send(element, this) === suspended) {
                            return suspended
                        }
                        element
                    } catch (e: Throwable) {
                        createFailure(e)
                    }
                }
                // Failure becomes ChannelClosed holding the exception, while success wraps Unit.
                // Either way a ChannelOutcome is returned. Only a failure in the very first result
                // at label 0 escapes as an exception.
                if (sendResult is Result.Failure) {
                    val exception = sendResult.exception
                    element = ChannelClosed(exception)
                }
                return ChannelOutcome(element)
            }

            10 -> {
                val suspended = COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    // Case 10 hands the producer channel to the captured source's collectTo and
                    // ends with Unit once that finishes.
                    val channel = argument as ProducerChannel?
                    val source = captured as FlowSource
                    label = 1
                    if (source.collectTo(channel, this) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }

            11 -> {
                // Case 11 returns Unit unless collect suspends. A value collect returns without
                // suspending is dropped.
                var returned: Any? = Unit
                val suspended = COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    val emitter = argument as FlowEmitter?
                    val source = captured as FlowSource
                    label = 1
                    // The source's upstream is cast to DataFlow and collected into the emitter
                    // given to invoke.
                    val collected = (source.upstream as DataFlow).collect(emitter, this)
                    if (collected === suspended) {
                        returned = suspended
                    }
                }
                return returned
            }

            12 -> {
                val suspended = COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    // Case 12 emits the single value it was started with into the captured
                    // emitter.
                    val value = argument
                    val emitter = captured as FlowEmitter
                    label = 1
                    if (emitter.emit(value, this) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }

            13 -> {
                val suspended = COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    val api = argument as InitializerApi?
                    val migrations = captured as List<*>?
                    label = 1
                    // Case 13 runs the captured migration list against the InitializerApi passed
                    // to invoke, and ends with Unit.
                    if (MigrationRunner.runMigrations(migrations, api, this) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }

            14 -> {
                var returned: Any? = COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    returned = result.getOrThrow()
                } else {
                    result.throwOnFailure()
                    val block = argument as SuspendLambda
                    // Case 14 mirrors case 4 but reads the holder's value once when the block
                    // starts and passes it to the stored block.
                    val value = (captured as DataHolder).value
                    label = 1
                    val outcome = (block as Function2<Any?, Any?, Any?>).invoke(value, this)
                    if (outcome !== returned) {
                        returned = outcome
                    }
                }
                return returned
            }

            15 -> {
                val suspended = COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    val message = argument as StoreMessage?
                    val store = captured as SingleProcessStore?
                    label = 1
                    // Case 15 hands one message to the captured store's static handler and ends
                    // with Unit once it completes.
                    if (SingleProcessStore.handleMessage(store, message, this) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }

            16 -> {
                // Case 16 drains the actor's queue. It receives a message, runs the actor's
                // consumer on it, and decrements the remaining count, repeating until the count
                // reaches zero.
                val actor = captured as MessageActor
                val suspended = COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        if (state != 2) {
                            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        }
                        result.throwOnFailure()
                    } else {
                        // Label 1 resumes after receive: the consumer saved in argument is
                        // restored and the resumed value is the message.
                        val consumer = argument as SessionsSuspendLambda
                        val message = result.getOrThrow()
                        // argument holds the consumer only while waiting in receive, so it is
                        // cleared before the consumer runs.
                        argument = null
                        label = 2
                        if (consumer.invoke(message, this) === suspended) {
                            return suspended
                        }
                    }
                    // After a consumer finishes on a resume path, the shared counter is
                    // decremented. Reaching zero ends the block; any other value re-enters the
                    // loop.
                    if (((actor.remainingMessages as AtomicCounter).counter as AtomicInteger).decrementAndGet() == 0) {
                        return Unit
                    }
                } else {
                    result.throwOnFailure()
                    // Precondition: the counter must be positive when draining starts, otherwise
                    // this fails with IllegalStateException.
                    if (((actor.remainingMessages as AtomicCounter).counter as AtomicInteger).get() <= 0) {
                        throw IllegalStateException("Check failed.")
                    }
                }
                // Consume queued messages until none remain.
                do {
                    // Cancellation of the actor's scope is checked before every message, so a
                    // cancelled scope stops the loop between messages.
                    CoroutineFunctions.ensureActive((actor.scope as TaskScope).context())
                    val consumer = actor.consumeMessage as SessionsSuspendLambda
                    val queue = actor.messageQueue as ReceiveQueue
                    // The consumer is saved before receive suspends, because the resume at label 1
                    // takes it from argument.
                    argument = consumer
                    label = 1
                    val message = queue.receive(this)
                    if (message === suspended) {
                        return suspended
                    }
                    argument = null
                    label = 2
                    if (consumer.invoke(message, this) === suspended) {
                        return suspended
                    }
                } while (((actor.remainingMessages as AtomicCounter).counter as AtomicInteger).decrementAndGet() != 0)
                return Unit
            }

            17 -> {
                val initializer = argument as SessionsInitializer
                // Case 17 decides whether to register an app lifecycle listener. It needs at least
                // one subscriber with data collection enabled, and the resulting enabled setting
                // must be true.
                val settings = initializer.sessionSettings
                val suspended = COROUTINE_SUSPENDED
                val state = label
                var enabled = true
                // The labelled run block lets the label 2 resume skip the subscriber checks and go
                // straight to reading the enabled settings.
                run settingsUpdated@{
                    val subscribers: Any?
                    if (state != 0) {
                        if (state != 1) {
                            if (state != 2) {
                                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                            }
                            result.throwOnFailure()
                            return@settingsUpdated
                        }
                        subscribers = result.getOrThrow()
                    } else {
                        result.throwOnFailure()
                        // Subscribers come from the shared registry; the call may suspend and
                        // resume this branch at label 1 with the map.
                        val registry = SubscriberRegistry.instance
                        label = 1
                        subscribers = registry.getSubscribers(this)
                        if (subscribers === suspended) {
                            return suspended
                        }
                    }
                    val values = (subscribers as Map<*, *>).values
                    // With no subscribers at all, the branch logs and ends without updating
                    // settings or registering anything.
                    if (values.isEmpty()) {
                        Log.d("FirebaseSessions", "No Sessions subscribers. Not listening to lifecycle events.")
                        return Unit
                    }
                    val iterator = values.iterator()
                    // Scans until the first subscriber with data collection enabled is found. If
                    // the iterator runs out first, the same message is logged and the branch ends.
                    do {
                        if (!iterator.hasNext()) {
                            Log.d("FirebaseSessions", "No Sessions subscribers. Not listening to lifecycle events.")
                            return Unit
                        }
                    } while (!(iterator.next() as SubscriberEntry).subscriber.isDataCollectionEnabled())
                    // Settings are refreshed only once a collecting subscriber exists; on resume,
                    // label 2 continues after the run block.
                    label = 2
                    if (settings.updateSettings(this) === suspended) {
                        return suspended
                    }
                }
                // Local override wins over the remote setting; enabled when neither is set.
                val localEnabled = settings.localOverrideSettings.sessionEnabled()
                if (localEnabled != null) {
                    enabled = localEnabled
                } else {
                    val remoteEnabled = settings.remoteSettings.sessionEnabled()
                    if (remoteEnabled != null) {
                        enabled = remoteEnabled
                    }
                }
                if (!enabled) {
                    Log.d("FirebaseSessions", "Sessions SDK disabled. Not listening to lifecycle events.")
                } else {
                    // checkNotDeleted runs on the app before the listener is added to its
                    // lifecycle listeners.
                    val app: FirebaseAppInstance = initializer.firebaseApp
                    val listener = AppLifecycleListener(20)
                    app.checkNotDeleted()
                    app.lifecycleListeners.add(listener)
                }
                return Unit
            }

            else -> {
                // The last branch refreshes the stored session data on foregrounding and falls
                // back to local handling if that update throws an Exception.
                val sessionState = captured as SessionSnapshot
                val coordinator = argument as SessionCoordinator
                val suspended = COROUTINE_SUSPENDED
                val state = label
                // Leaving the run block through return@updated means the update succeeded, and the
                // branch returns Unit. Only a caught Exception reaches the fallback below.
                run updated@{
                    val failure: Exception
                    if (state != 0) {
                        if (state != 1) {
                            if (state != 2) {
                                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                            }
                            result.throwOnFailure()
                            return@updated
                        }
                        // On resume at label 1, a failed update arrives in result; catching it
                        // here sends it to the same fallback as a synchronous throw.
                        try {
                            result.throwOnFailure()
                            return@updated
                        } catch (e: Exception) {
                            failure = e
                        }
                    } else {
                        result.throwOnFailure()
                        try {
                            val dataStore = coordinator.sessionDataStore
                            // SessionDataUpdate receives the coordinator and is the transform that
                            // updateData applies to the session data store.
                            val update = SessionDataUpdate(coordinator, null, 1)
                            label = 1
                            if (dataStore.updateData(update, this) === suspended) {
                                return suspended
                            }
                            return@updated
                        } catch (e: Exception) {
                            failure = e
                        }
                    }
                    // Only the failure message is logged; the exception itself is not rethrown.
                    Log.d("FirebaseSessions", "App foregrounded, failed to update data. Message: " + failure.message)
                    // Fall back to a locally generated session when the stored data could not be updated.
                    if (coordinator.isSessionExpired(sessionState)) {
                        // The new session is generated from the previous snapshot's details, and
                        // coordinator.currentSession is then replaced with a copy of the snapshot
                        // holding the new details.
                        val details = coordinator.sessionGenerator.generateNewSession(sessionState.sessionDetails)
                        coordinator.currentSession = SessionSnapshot.copy(sessionState, details, null, null, 4)
                        val publisher = coordinator.sessionPublisher as SessionPublisherImpl
                        // Publishing is launched in a scope on the publisher's background context
                        // and is not awaited, so notification below does not wait for it.
                        CoroutineFunctions.launch(
                            CoroutineFunctions.scopeOf(publisher.backgroundContext),
                            null,
                            null,
                            PublishSessionTask(publisher, details, null),
                            3
                        )
                        val sessionId = details.sessionId
                        val source = SessionUpdateSource.FALLBACK
                        // Subscribers get the new session id with source FALLBACK; a resume at
                        // label 2 only checks for failure and ends with Unit.
                        label = 2
                        if (SessionCoordinator.notifySubscribers(coordinator, sessionId, source, this) === suspended) {
                            return suspended
                        }
                    }
                }
                return Unit
            }
        }
    }
}
