/*
 * A single Runnable type runs one of many small deferred jobs, chosen by the integer selector a,
 * each casting the stored object b to the type that job expects. Callers build instances with a
 * matching pair, as ReportFullyDrawnExecutorImpl.execute does by posting n(this, 0) to the decor
 * view. Selectors 6 and 7 enqueue a new n with the same object and selector after finishing, so
 * those jobs repeat for as long as their queue keeps running them. Selector 14 and the secondary
 * constructor route through helpers at the end of the class. A selector paired with the wrong
 * object type fails with ClassCastException at its cast.
 */
package androidx.activity

import actions.IndexedAction
import analytics.ConnectionTask
import analytics.Dispatcher
import analytics.RequestHolder
import android.content.Context
import android.os.Trace
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.emoji2.text.FontRequestEmojiCompatConfig
import androidx.fragment.app.m0_2
import androidx.fragment.app.w0_2
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import auth.TokenState
import backfill.BackfillTask
import batches.PendingBatch
import app.dorravex.LiveLocationTracker
import app.dorravex.LocationCallbackHandler
import app.dorravex.PluginInvoker
import app.dorravex.ListenerAdapter
import callbacks.ResultForwarder
import com.capacitorjs.plugins.googlemaps.CapacitorGoogleMapsPlugin
import com.getcapacitor.PluginCall
import com.getcapacitor.plugin.SystemBars
import com.google.android.gms.common.api.internal.o0_2
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.crashlytics.internal.metadata.UserMetadata
import com.google.firebase.messaging.FirebaseMessaging
import common.TaskRecord
import compat.FontFiles
import compat.TraceNames
import concurrent.ExitClickListener
import concurrent.Launcher
import app.common.FirestoreLogger
import core.MetadataReader
import app.common.Preconditions
import handlers.MessageHandler
import metadata.KeyValueStore
import migrations.Migration
import pe.dorravex.app.DorravexNativePlugin
import remote.OnlineStateTracker
import remote.StreamBase
import remote.StreamState
import remote.StreamTask
import results.ResultCallback
import shared.CompositeObject
import shared.IndexedRunnable
import store.GarbageCollector
import store.GcParams
import store.GcResults
import store.IndexBackfill
import store.RowConsumer
import store.SqlStore
import store.StateHolder
import store.StoreAction
import sync.RefreshBlock
import sync.RefreshController
import typefaces.TypefaceLoader
import users.UserId
import util.TimerKind
import util.WorkerQueue
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicMarkableReference
import java.util.concurrent.atomic.AtomicReference

// Runs one of several small tasks on [b]; [a] selects which one.
class n(@JvmField val b: Any?, @JvmField val a: Int) : Runnable {
    /**
     * The when has an else branch, so every selector outside 0 to 28, negatives included, is
     * treated as a LocationCallbackHandler job.
     */
    override fun run() {
        when (a) {
            // This is the fallback path of ReportFullyDrawnExecutorImpl.execute when no draw
            // listener is attached, and it runs on the next animation frame. Clearing
            // currentRunnable after running it means a later onDraw finds null and does not run
            // the same action again.
            0 -> {
                val executor = b as ReportFullyDrawnExecutorImpl
                val pending = executor.currentRunnable
                if (pending != null) {
                    pending.run()
                    executor.currentRunnable = null
                }
            }
            1 -> s_2.a(b as s_2)
            2 -> {
                val loader = b as FontRequestEmojiCompatConfig.FontRequestMetadataLoader
                // If no callback is registered at this point, the load is abandoned before any
                // font is fetched, and return leaves run() entirely.
                synchronized(loader.lock) {
                    if (loader.callback == null) return
                }
                // Every throwable from here on, including the RuntimeExceptions thrown below,
                // reaches the catch block, which reports onFailed under the lock and still calls
                // cleanUp.
                try {
                    val font = loader.retrieveFontInfo()
                    val resultCode = font.resultCode
                    if (resultCode == 2) {
                        synchronized(loader.lock) {
                        }
                    }
                    // Any non-zero code aborts the load. For example, a code of 1 produces
                    // "fetchFonts result is not OK. (1)" and is delivered to onFailed.
                    if (resultCode != 0) {
                        throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
                    }
                    // Each Trace section is closed in its own finally block, so beginSection and
                    // endSection stay paired even when an exception escapes from the middle.
                    val metadataRepo = try {
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val context = loader.context
                        val fonts = arrayOf(font)
                        Trace.beginSection(TraceNames.truncate("TypefaceCompat.createFromFontInfo"))
                        val typeface = try {
                            TypefaceLoader.impl.createFromFontInfo(context, fonts, 0)
                        } finally {
                            Trace.endSection()
                        }
                        val byteBuffer = FontFiles.mmap(loader.context, font.uri)
                        // Both the memory-mapped font file and the typeface are needed to build
                        // the repo, and either one missing sends the load to the failure path.
                        if (byteBuffer == null || typeface == null) {
                            throw RuntimeException("Unable to open file.")
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            CompositeObject(typeface, MetadataReader.read(byteBuffer))
                        } finally {
                            Trace.endSection()
                        }
                    } finally {
                        Trace.endSection()
                    }
                    // The callback is read again under the lock rather than reused from the first
                    // check, so if it has become null by now the result is dropped without error.
                    synchronized(loader.lock) {
                        loader.callback?.onLoaded(metadataRepo)
                    }
                    // cleanUp() is called on both the success and the failure path.
                    loader.cleanUp()
                } catch (t: Throwable) {
                    synchronized(loader.lock) {
                        val listener = loader.callback
                        if (listener != null) {
                            listener.onFailed(t)
                        }
                    }
                    loader.cleanUp()
                }
            }
            // This selector is the one stored by the secondary constructor at the end of the
            // class.
            3 -> {
                val l = b as androidx.fragment.app.l_2
                l.a(null)
            }
            4 -> {
                val iterator = (b as m0_2).n_2.iterator()
                if (iterator.hasNext()) {
                    // Any element fails the expected cast.
                    iterator.next()!!
                    throw ClassCastException()
                }
            }
            5 -> {
                val owner = b as ProcessLifecycleOwner
                val registry = owner.registry
                // A zero resumed count causes ON_PAUSE to be dispatched and pauseSent to be
                // recorded. With a non-zero count nothing is paused here, and ON_STOP below can
                // then go out only if pauseSent was already true from an earlier run.
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                // ON_STOP needs no started activity and a sent pause; the pause is sent just above
                // whenever ON_PAUSE goes out here, so this stop never comes before a pause sent by
                // this runnable.
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    owner.stopSent = true
                }
            }
            // The job runs one backfill transaction, logs the number of documents written, and
            // then queues a fresh n(backfillTask, 6) after backfillDelayMs. A throw before the
            // enqueue call leaves no next run scheduled.
            6 -> {
                val backfillTask = b as BackfillTask

                val backfill = backfillTask.backfill as IndexBackfill
                val documentsWritten =
                    backfill.persistence.runTransaction("Backfill Indexes", IndexedAction(backfill, 2)) as Int

                FirestoreLogger.log(1, "IndexBackfiller", "Documents written: %s", documentsWritten)
                // Reschedule the next backfill.
                val delay: Long = IndexBackfill.backfillDelayMs
                (backfillTask.queue as WorkerQueue).enqueueAfterDelay(
                    TimerKind.INDEX_BACKFILL,
                    delay,
                    n(backfillTask, 6)
                )
            }
            7 -> {
                // Within this selector, the StateHolder carries the queue in primary, the
                // collector in secondary and the params in tertiary. Helper a() reads the same
                // fields as different types.
                val holder = b as StateHolder

                val collector = holder.secondary as GarbageCollector
                val params = holder.tertiary as GcParams
                // The transaction's result is cast but not used. The flag is set only after the
                // transaction returns, and the next collection is queued after regularDelayMs.
                collector.persistence.runTransaction(
                    "Collect garbage",
                    StoreAction(
                        0,
                        collector,
                        params
                    )
                ) as GcResults
                holder.flag = true
                // Schedule the next collection.
                val nextScheduledTime: Long = GcParams.regularDelayMs
                (holder.primary as WorkerQueue).enqueueAfterDelay(
                    TimerKind.GARBAGE_COLLECTION,
                    nextScheduledTime,
                    n(holder, 7)
                )
            }
            8 -> {
                val migration = b as Migration

                val foundMigration = arrayOf(false)
                val sqlStore = migration.target as SqlStore
                // The consumer is given the one-element array, and foundMigration[0] is read
                // afterwards to decide whether any overlay work is done.
                sqlStore.query("SELECT migration_name FROM data_migrations").forEachRow(
                    RowConsumer(foundMigration, 1)
                )

                if (foundMigration[0]) {
                    // Collect the distinct user ids of all mutation queues.
                    val userIds = HashSet<String>()

                    // use closes the cursor even when reading a row throws.
                    sqlStore.query("SELECT DISTINCT uid FROM mutation_queues").startCursor().use { cursor ->
                        while (cursor.moveToNext()) {
                            userIds.add(cursor.getString(0))
                        }
                    }

                    val documentCache = sqlStore.documentCache
                    userIds.forEach { uid ->
                        // Rebuild the overlays for every document touched by this user's batches.
                        val user = UserId(uid)
                        val mutationQueue = sqlStore.mutationQueue(user, sqlStore.indexManager(user))
                        // A set is used so that a document touched by several batches of the same
                        // user is loaded and recalculated only once.
                        val docIds = HashSet<Any?>()
                        (mutationQueue.allBatches() as ArrayList<*>).forEach {
                            docIds.addAll((it as PendingBatch).keys())
                        }
                        val overlayCache = sqlStore.overlayCache(user)
                        val indexManager = sqlStore.indexManager(user)

                        CompositeObject(
                            documentCache, mutationQueue, overlayCache, indexManager, 3
                        )
                            .recalculateOverlays(documentCache.getAll(docIds))
                    }

                    // The delete runs only after every user's overlays have been rebuilt. If any
                    // step above throws, the row remains and this work repeats the next time the
                    // job runs.
                    sqlStore.execute("DELETE FROM data_migrations WHERE migration_name = ?", "BUILD_OVERLAYS")
                }
            }
            9 -> SystemBars.h(b as SystemBars)
            10 -> {
                with(b as com.google.firebase.storage.t_2) {
                    // The call in the finally block runs whether or not the first call completes
                    // normally.
                    try {
                        i()
                    } finally {
                        a()
                    }
                }
            }
            11 -> {
                // b may be null here, and a null listener turns this selector into a no-op.
                val listener = (b as ExitClickListener?)
                listener?.cancel(null)
            }
            12 -> {
                val container = b as CompositeObject
                val delegate = container.delegate
                val action = IndexedAction(container, 14)
                (delegate as queues.WorkQueue).enqueue(action)
            }
            13 -> {
                val view = b as View
                val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // This asks the input method to show the soft keyboard for this view, with no
                // extra flags.
                imm.showSoftInput(view, 0)
            }
            14 -> a()
            15 -> {
                val stream = (b as o0_2).d as StreamBase
                FirestoreLogger.log(
                    1,
                    stream.javaClass.simpleName,
                    "(%x) Stream is open", System.identityHashCode(stream)
                )
                // On open, the job marks the stream Open and resets the backoff. It schedules a
                // health-check timeout only when none is pending, so repeated opens never stack
                // two timers.
                stream.state = StreamState.Open
                stream.backoff.reset()
                if (stream.healthCheck == null) {
                    stream.healthCheck = stream.workerQueue.enqueueAfterDelay(
                        TimerKind.HEALTH_CHECK_TIMEOUT,
                        StreamBase.healthCheckTimeoutMs,
                        StreamTask(stream, 1)
                    )
                }
            }
            16 -> {
                val tracker = b as OnlineStateTracker
                // The timer reference is cleared first, since this job is that timer firing. The
                // precondition then requires that the tracker is still in state 1 before the
                // warning is logged and the state moves to 3. The seconds value in the message is
                // a literal 10.
                tracker.timer = null

                Preconditions.checkArgument(
                    tracker.state == 1,
                    "Timer should be canceled if we transitioned to a different state."
                )
                tracker.logWarning(
                    String.format(
                        Locale.ENGLISH,
                        "Backend didn't respond within %d seconds\n", 10
                    )
                )
                tracker.setState(3)
            }
            17 -> {
                val throwable = b as Throwable
                // An OutOfMemoryError is rethrown as a new OutOfMemoryError with the original as
                // its cause, so code that handles Errors still sees an OOM. Any other throwable is
                // wrapped in a RuntimeException. Either way, the exception propagates from run()
                // to whichever thread executes this job.
                if (throwable is OutOfMemoryError) {
                    val oomError = OutOfMemoryError(
                        "Firestore (26.4.0) ran out of memory. Check your queries " +
                            "to make sure they are not loading an excessive amount of data."
                    )
                    oomError.initCause(throwable)
                    throw oomError
                } else {
                    throw RuntimeException(
                        "Internal error in Cloud Firestore (26.4.0).", throwable
                    )
                }
            }
            18 -> {
                val record = b as TaskRecord
                val queue = record.queue as WorkerQueue
                // The record is checked to be on the queue's own thread before anything runs. When
                // the future is null, the task is not run and the record is not marked done.
                queue.verifyCurrentThread()
                val future = record.scheduledFuture as ScheduledFuture<*>?
                if (future != null) {
                    record.markDone()
                    (record.task as Runnable).run()
                }
            }
            19 -> {
                val holder = b as RequestHolder
                val request = holder.request
                // The request is advanced only while its token is neither cancelled nor completed.
                // holder.pending is cleared in every case, including when no request is present.
                if (request != null) {
                    val tokenState = request.b as TokenState
                    if (!tokenState.cancelled && !tokenState.completed) {
                        request.h()
                    }
                }
                holder.pending = null
            }
            20 -> (b as Dispatcher).dispatch()
            21 -> {
                val connectionTask = b as ConnectionTask
                val owner = connectionTask.owner
                // The follow-up work is posted to the owner's executor rather than run on this
                // thread.
                owner.executor.post(androidx.fragment.app.m_2(owner, 25))
            }
            22 -> {
                val controller = b as RefreshController
                val pendingCount: Int = controller.pendingCount
                val hasPending = if (pendingCount > 0) true else false
                // The compareAndSet call runs before hasPending is checked, so only the caller
                // that flips scheduled from false to true can launch, and that flip happens
                // whatever the pending count is.
                if (controller.scheduled.compareAndSet(false, true) && hasPending) {
                    Launcher.launch(controller.owner.scope(), controller.dispatcher, null, RefreshBlock(controller, null, 0), 2)
                }
            }
            23 -> (b as MessageHandler).sendEmptyMessage(1)
            24 -> (b as ResultCallback).onResult(null)
            25 -> CapacitorGoogleMapsPlugin.n(b as PluginCall)
            26 -> DorravexNativePlugin.onLocationQueueFlushTimeout(b as PluginInvoker)
            27 -> {
                val tcs = b as TaskCompletionSource<String>
                // Any exception thrown synchronously is recorded with trySetException, which does
                // not throw if tcs has already completed. Asynchronous outcomes reach tcs through
                // the success and failure listeners.
                try {
                    val firebaseMessaging = FirebaseMessaging.getInstance()
                    val task: Task<String?> =
                        if (firebaseMessaging.e.c()) {
                            val source = TaskCompletionSource<String?>()
                            firebaseMessaging.h.execute(IndexedRunnable(firebaseMessaging, source, 0))
                            source.task
                        } else Tasks.forException(
                            IllegalStateException(
                                "API disabled. Please enable it by adding {@code <meta-data android:name=\"firebase_messaging_installation_id_enabled\" android:value=\"true\" />} to your app's manifest."
                            )
                        )
                    task.addOnSuccessListener(ListenerAdapter(ResultForwarder(tcs, 9), 15))
                        .addOnFailureListener(com.google.firebase.storage.i_2(1, tcs))
                } catch (t: Exception) {
                    tcs.trySetException(t)
                }
            }
            28 -> {
                val tracker = b as LiveLocationTracker
                // scheduled is cleared before trySend, so trySend runs with no schedule marked as
                // pending.
                tracker.scheduled = false
                tracker.trySend()
            }
            else -> {
                val handler = b as LocationCallbackHandler
                handler.invoke(null)
            }
        }
    }

    // Sends a snapshot of the marked key-value map to its writer.
    private fun a() {
        // The holder's secondary reference is cleared first, and the snapshot is then taken under
        // the holder's lock, with the store's own lock nested inside it.
        val holder = b as StateHolder
        (holder.secondary as AtomicReference<Any?>).set(null)
        val map = synchronized(holder) {
            val markedReference = holder.primary as AtomicMarkableReference<KeyValueStore>
            // A snapshot is taken only if the reference is marked, and the mark is then cleared.
            // For example, with a marked store holding {k=v}, the first run writes an unmodifiable
            // copy of {k=v}, while a second run with no new mark writes nothing.
            if (markedReference.isMarked) {
                val store = markedReference.reference
                val copy = synchronized(store) {
                    Collections.unmodifiableMap(HashMap(store.keyValues))
                }
                markedReference.set(markedReference.reference, false)
                copy
            } else {
                null
            }
        }
        // The write happens outside the holder's lock, using the copied map, so later changes to
        // the live store do not affect this write.
        if (map != null) {
            val session = holder.tertiary as UserMetadata
            session.metaDataStore.writeKeyData(session.sessionIdentifier, map, holder.flag)
        }
    }

    /**
     * Pairs l with selector 3, so run() casts b back to l_2 and calls a(null) on it.
     */
    constructor(l: androidx.fragment.app.l_2, w0: w0_2) : this(l, 3)
}
