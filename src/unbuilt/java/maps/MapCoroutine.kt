/*
 * Picks one of nine behaviours of a single suspending function from the state number given at
 * construction, and casts receiver, argument and input to the types that branch expects. Branch 0
 * runs a block on the caller's dispatcher and blocks the thread until it finishes. Branches 1 to 3
 * copy shape settings from a helper object into objects returned by factory calls. Branches 4 to 6
 * forward a touch event, report the map type by name, or resolve a plugin call with bounds. The
 * remaining branches run an action interruptibly or evaluate a boolean from the input.
 */
package maps

import actions.Action
import android.os.RemoteException
import android.view.MotionEvent
import callbacks.ResultCallback
import com.getcapacitor.PluginCall
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.maps.model.LatLng
import conversions.convert
import googlemaps.FailureLogger
import googlemaps.HeartbeatRunnable
import googlemaps.NotificationHelper
import googlemaps.RouteException
import googlemaps.RouteMap
import java.util.ArrayList
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible

/**
 * GlobalScope requires the delicate opt-in, and getCompleted requires the experimental one.
 */
@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
class MapCoroutine(
    private val state: Int,
    private val receiver: Any?,
    private val argument: Any?,
) : suspend (Any?) -> Any? {
    /**
     * Only branches 0, 8 and else read input, and a cast that does not match the chosen state
     * throws ClassCastException.
     */
    override suspend fun invoke(input: Any?): Any? {
        return when (state) {
            0 -> {
                // The caller's interceptor must be present or the !! throws; reusing it makes the
                // launched block and the blocking wait share one dispatcher.
                val interceptor = (input as CoroutineScope).coroutineContext[ContinuationInterceptor]!!
                val block = argument as suspend CoroutineScope.() -> Any?
                val result = CompletableDeferred<Any?>()
                // UNDISPATCHED runs the block at once on the current thread up to its first
                // suspension, and GlobalScope keeps it from being cancelled along with the
                // caller's scope.
                GlobalScope.launch(interceptor, CoroutineStart.UNDISPATCHED) {
                    try {
                        // Failures are stored in the deferred rather than thrown, so await
                        // rethrows them on the waiting thread.
                        result.complete(block())
                    } catch (t: Throwable) {
                        result.completeExceptionally(t)
                    }
                }
                // Keep blocking until the result is ready, ignoring interruptions of the waiting thread
                while (!result.isCompleted) {
                    try {
                        return runBlocking(interceptor) { result.await() }
                    } catch (e: InterruptedException) {
                        continue
                    }
                }
                // Reached only when the deferred was already complete before the loop, and
                // getCompleted then returns the value or rethrows the stored exception.
                result.getCompleted()
            }
            1 -> {
                (argument as NotificationHelper).run {
                    // Each field is first reset to a default and several are then overwritten from
                    // the helper, so the later values win; for example, e ends as zIndex, not 0.
                    z4.f_2().apply {
                        a = null
                        b = 0.0
                        c = 10.0f
                        d = -16777216
                        e = 0
                        f = 0.0f
                        k = true
                        l = false
                        m = null
                        e = this@run.zIndex
                        d = this@run.strokeColor
                        c = this@run.strokeWidth
                        f = this@run.fillColor
                        l = this@run.visible
                        b = this@run.alpha
                        val center = this@run.center
                        // A null center fails here, before a is assigned.
                        Preconditions.checkNotNull(center, "center must not be null.")
                        a = center
                    }
                }
            }
            2 -> {
                (argument as HeartbeatRunnable).run {
                    z4.n().apply {
                        e = this@run.fillColor
                        d = this@run.strokeColor
                        c = this@run.zIndex
                        f = this@run.strokeWidth
                        l = this@run.visible
                        m = this@run.clickable
                        // The first ring is the outline, the following ones are holes
                        rings.forEachIndexed { index, ring ->
                            if (index == 0) {
                                // Outline points are appended one at a time, and each is checked
                                // for null.
                                ring.forEach {
                                    Preconditions.checkNotNull(it, "point must not be null.")
                                    a.add(it)
                                }
                            } else {
                                // Each hole ring is checked as a whole and copied into its own
                                // list, so b gains one list per hole.
                                Preconditions.checkNotNull(ring, "points must not be null.")
                                val ring2 = ArrayList<LatLng>()
                                ring.forEach {
                                    ring2.add(it)
                                }
                                b.add(ring2)
                            }
                        }
                    }
                }
            }
            3 -> {
                val density = (receiver as RouteMap).config.density
                (argument as FailureLogger).run {
                    z4.p_2().apply {
                        // Width is scaled by density, so a width of 4 at density 2.5 becomes 10.
                        b = this@run.width * density
                        c = this@run.color
                        k = this@run.jointType
                        d = this@run.geodesic
                        f = this@run.visible
                        // The two pattern lengths are scaled too: 14 and 10 become 35 and 25 at
                        // density 2.5.
                        if (patterned) o = listOf<z4.l_2>(z4.h(0, 14.0f * density), z4.h(1, density * 10.0f))
                        points.forEach {
                            Preconditions.checkNotNull(a, "point must not be null.")
                            a.add(it as LatLng)
                        }
                        spans.forEach {
                            val value = it.value
                            // Spans with a value use the two-argument constructor, and the others
                            // use the index-only one.
                            if (value != null) {
                                p.add(z4.s_2(it.index, value))
                            } else {
                                p.add(z4.s_2(it.index))
                            }
                        }
                    }
                }
            }
            4 -> (receiver as RouteMap).run {
                val rect = bounds()
                (argument as MotionEvent).run {
                    // Subtracting the bounds origin makes the coordinates relative to the view; a
                    // touch at x 300 with left 100 arrives at x 200.
                    offsetLocation(-rect.left.toFloat(), -rect.top.toFloat())
                    view.dispatchTouchEvent(this)
                }
                Unit
            }
            5 -> {
                val map = (receiver as RouteMap).holder
                // Without a holder the type is null, which falls through to Normal.
                val type: Int? = if (map != null) {
                    try {
                        val delegate = map.a as y4.e_2
                        val parcel = delegate.l(delegate.m(), 15)
                        val readInt = parcel.readInt()
                        parcel.recycle()
                        readInt
                    } catch (e: RemoteException) {
                        // A remote failure propagates wrapped in u_2, and the callback is not
                        // invoked.
                        throw androidx.fragment.app.u_2(e)
                    }
                } else {
                    null
                }
                (argument as ResultCallback).invoke(
                    when (type) {
                        // Codes 0, 2, 3 and 4 have names, while 1, any other code and a missing
                        // holder all give Normal.
                        3 -> "Terrain"
                        2 -> "Satellite"
                        4 -> "Hybrid"
                        0 -> "None"
                        else -> "Normal"
                    }, null
                )
                Unit
            }
            6 -> {
                // If the holder or the region's e is missing, the call is not resolved and
                // RouteException is thrown instead.
                val region = (receiver as RouteMap).holder?.let { it.d().k() }
                region?.e?.let { bounds ->
                    (argument as PluginCall).resolve(bounds.convert())
                } ?: throw RouteException("")
            }
            7 -> {
                val action = argument as Action
                // runInterruptible turns cancellation of the calling coroutine into an interrupt
                // of the blocking action.
                runInterruptible {
                    action.invoke()
                }
                Unit
            }
            8 -> {
                val current = input as w0.e1_2
                // The result is true only for a w0.c_2 whose a does not exceed the argument's; 3
                // against 5 gives true, and 6 against 5 gives false.
                current is w0.c_2 && current.a <= (argument as w0.e1_2).a
            }
            else -> {
                val keys = (input as a1.c_2).a().keys.map { it.a }
                // The identity check against z0.k_2.a short-circuits to true; otherwise one
                // missing name is enough, and an empty set gives false.
                val keysToMigrate = argument as Set<String>
                // Migrate when all keys are requested or some requested key is not stored yet
                if (keysToMigrate === z0.k_2.a) true else keysToMigrate.any { it !in keys }
            }
        }
    }
}
