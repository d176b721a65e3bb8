/*
 * Runs one of four tracking-service jobs chosen by type: start a location upload, lift the live
 * tracker's send wait, reset the pending count and reschedule immediately, or request a fresh
 * location. Each job first checks the service or tracker state and returns early when the work no
 * longer applies.
 */
package app.dorravex

import android.os.PowerManager
import android.os.SystemClock
import pe.dorravex.app.DriverLocationService

class LocationTask(
    val service: DriverLocationService,
    val type: Int,
) : Runnable {
    override fun run() {
        when (type) {
            0 ->
                run {
                    // Clears the scheduled-sync marker and marks no sync as due before any early
                    // return, so a new sync can be scheduled even when this run bails out.
                    service.syncScheduled = false
                    service.syncDueAtMs = Long.MAX_VALUE
                    if (!TrackingState.isRunning(service)) return
                    // Only an explicit false blocks the upload; a null network state lets it
                    // proceed.
                    if (service.networkAvailable == false) return
                    // Only one upload runs at a time; a request made meanwhile is remembered.
                    if (!service.updating.compareAndSet(false, true)) {
                        service.recheckPending = true
                        return
                    }
                    try {
                        // The wake lock is not reference counted and times out after 60 seconds.
                        // It is null when no PowerManager is available, and it is passed to the
                        // upload task either way.
                        val wakeLock: PowerManager.WakeLock? =
                            (service.getSystemService(PowerManager::class.java) as PowerManager?)
                                ?.newWakeLock(1, "fleetapp:location-upload")
                                ?.apply {
                                    setReferenceCounted(false)
                                    acquire(60_000L)
                                }
                        service.executor.execute(androidx.activity.k_2(26, service, wakeLock))
                    } catch (error: Throwable) {
                        // Releases the single-upload flag if setting up or submitting the upload
                        // throws, so later requests are not blocked.
                        service.updating.set(false)
                    }
                }
            1 ->
                run {
                    if (service.stopping) return
                    val tracker = service.tracker
                    if (tracker.stopped) return
                    // Zeroing nextAllowedAt lifts any wait. A pending sample is rescheduled unless
                    // a send is already running.
                    tracker.nextAllowedAt = 0L
                    tracker.pendingSample?.let { sample ->
                        if (!tracker.sending) {
                            tracker.scheduleFlush(
                                tracker.nextDelayMs(
                                    rideId = sample.rideId,
                                    elapsedNow = SystemClock.elapsedRealtime(),
                                ),
                            )
                        }
                    }
                }
            2 ->
                run {
                    if (!service.stopping &&
                        TrackingState.isRunning(service)
                    ) {
                        service.pendingCount = 0
                        service.scheduleNext(
                            TrackingState.getMode(service),
                            immediate = true,
                        )
                    }
                }
            else ->
                run {
                    if (!service.stopping &&
                        TrackingState.isRunning(service)
                    ) {
                        service.requestFreshLocation()
                    }
                }
        }
    }
}
