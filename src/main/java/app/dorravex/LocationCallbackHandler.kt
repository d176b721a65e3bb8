/*
 * Handles the single result of a fresh-location request for the tracking service. The shared
 * completed flag lets only the first call act. That call removes the abort and timeout runnables
 * and cancels the token so that neither fires later. If tracking still runs, it validates and
 * records the fix, or sends a heartbeat, and then schedules the next cycle. onComplete runs only
 * on that first call.
 */
package app.dorravex

import android.location.Location
import android.os.SystemClock
import com.google.android.gms.tasks.CancellationTokenSource
import java.util.concurrent.atomic.AtomicBoolean
import pe.dorravex.app.DriverLocationService
import app.common.LocationValidator

class LocationCallbackHandler(
    val completed: AtomicBoolean,
    val service: DriverLocationService,
    val abortTask: kotlin.jvm.internal.Ref.ObjectRef<Runnable?>,
    val timeoutTask: kotlin.jvm.internal.Ref.ObjectRef<Runnable?>,
    val cancellationToken: CancellationTokenSource,
    val onComplete: () -> Unit,
) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        val location = result as Location?
        if (!completed.compareAndSet(false, true)) return
        // Throws if the abort runnable was never set before this callback ran; the same holds for
        // the timeout below.
        service.pendingRunnables.remove(
            abortTask.element
                ?: throw UninitializedPropertyAccessException("lateinit property abort has not been initialized"),
        )
        service.mainHandler.removeCallbacks(
            timeoutTask.element
                ?: throw UninitializedPropertyAccessException("lateinit property timeout has not been initialized"),
        )
        cancellationToken.cancel()
        if (!service.stopping && TrackingState.isRunning(service)) {
            if (location != null) {
                val now = System.currentTimeMillis()
                val sample = DriverLocationService.toSample(location, now)
                val validation =
                    LocationValidator.validate(
                        sample,
                        null,
                        TrackingState.getMode(service),
                        now,
                        SystemClock.elapsedRealtime(),
                    )
                if (validation.accepted) {
                    DriverLocationService.recordSample(service, location, sample, 4)
                } else {
                    // Falls back to the fresh_location_invalid reason when the validator gives
                    // none, and a heartbeat still goes out.
                    TrackingState.recordRejection(
                        service,
                        validation.rejectionReason ?: "fresh_location_invalid",
                    )
                    service.sendHeartbeat()
                }
            } else {
                service.sendHeartbeat()
            }
            // Runs whether the fix was recorded, rejected or missing.
            service.scheduleNext(TrackingState.getMode(service), immediateRecovery = true)
        }
        onComplete()
    }
}
