/*
 * Creates and resumes a map view, requests its map asynchronously, and reports back after waiting
 * at most 20 seconds for a ready signal. StrictMode is relaxed only while the view is created.
 * Initial options, finish and callback run whether or not the map answered in time. If it answered
 * late, the job then waits with no limit and runs the late-ready setup afterwards, so
 * onLateMapReady always follows the callback.
 */
package app.map.route

import android.os.Looper
import android.os.StrictMode
import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

class MapInitJob(
    private val map: MapState
) {
    suspend fun run(scope: CoroutineScope) {
        val mapView = map.view
        val policy = StrictMode.getThreadPolicy()
        // The old policy is restored in finally, so it comes back even if creation throws.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder(policy).permitAll().build())
        try {
            val createHelper = mapView.b as com.getcapacitor.u_2
            createHelper.e(c4.c_2(createHelper, 0))
            if (createHelper.a == null) com.getcapacitor.u_2.c(mapView)
        } finally {
            StrictMode.setThreadPolicy(policy)
        }
        val resumeHelper = mapView.b as com.getcapacitor.u_2
        resumeHelper.e(c4.c_2(resumeHelper, 1))
        // This check runs after the view is created and resumed, so a call off the main thread
        // fails only at this point.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw IllegalStateException("getMapAsync() must be called on the main thread")
        }
        // Hands the map over at once when the delegate exists, otherwise queues it.
        val asyncHelper = mapView.b as com.getcapacitor.u_2
        val delegate = asyncHelper.a as v7.g_2?
        if (delegate != null) {
            delegate.d(map)
        } else {
            (asyncHelper.h_2 as ArrayList<Any?>).add(map)
        }
        mapView.setWillNotDraw(false)
        val ready = CompletableDeferred<Unit>()
        // UNDISPATCHED starts the receive at once, before the timeout begins counting. runCatching
        // lets a failed or closed receive still complete ready.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            runCatching { map.readySignal.receive() }
            ready.complete(Unit)
        }
        val loaded = withTimeoutOrNull(20000L) { ready.await() } != null
        if (!loaded) {
            Log.w(
                "CapacitorGoogleMap",
                "Rutalia: Google Maps no respondi\u00f3 en 20 s; create responde igual."
            )
        }
        // runBlocking holds the current thread until the initial options are applied.
        runBlocking { map.applyInitialOptions() }
        map.finish()
        map.callback(map)
        if (loaded) return
        // The map answered late: finish its setup once it is ready.
        ready.await()
        // Errors from the late setup are swallowed, because the caller has already received the
        // map.
        runCatching { map.onLateMapReady() }
    }
}
