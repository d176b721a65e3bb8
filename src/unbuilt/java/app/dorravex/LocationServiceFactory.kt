/*
 * Builds the tracking service's collaborators and callbacks on demand, selected by type. Type 1
 * wires up a live tracker whose two callbacks are themselves factories. Type 2 schedules the next
 * non-immediate cycle while tracking runs, and type 3 reports the network state.
 */
package app.dorravex

import android.net.ConnectivityManager
import location.FusedLocationClient
import pe.dorravex.app.DriverLocationService
import timing.Clock

class LocationServiceFactory(
    val service: DriverLocationService,
    val type: Int,
) : () -> Any? {
    override fun invoke(): Any? =
        when (type) {
            0 -> service.getSystemService(ConnectivityManager::class.java)
            1 ->
                LiveLocationTracker(
                    service,
                    service.mainHandler,
                    LocationServiceFactory(service, 2),
                    LocationServiceFactory(service, 3),
                    Clock(service, 10),
                )
            2 -> {
                if (!service.stopping && TrackingState.isRunning(service)) {
                    service.scheduleNext(TrackingState.getMode(service), immediate = false)
                }
                Unit
            }
            // True unless networkAvailable is explicitly false, so an unknown (null) state counts
            // as available.
            3 -> service.networkAvailable != false
            4 ->
                FusedLocationClient(
                    service,
                    null,
                    FusedLocationClient.API,
                    com.google.android.gms.common.api.b_2.g,
                    com.google.android.gms.common.api.h.c,
                )
            else -> LocationQueueDb(service)
        }
}
