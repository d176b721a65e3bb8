/*
 * Processes batches of location fixes, validating each one against the service's last sample and
 * the current tracking mode. Accepted fixes go to the service's recordSample. Rejected fixes are
 * counted in TrackingState. Duplicates are still offered to the service, checked for arrival and
 * possibly sent live. After the batch, in "available" mode, the accuracy of the last fix drives a
 * hysteresis flag, and any change to that flag makes the service request updates again.
 */
package app.dorravex

import app.common.LocationValidator
import app.common.GeoUtils
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import java.time.Instant
import pe.dorravex.app.DriverLocationService

class LocationReceiver(
    val service: DriverLocationService,
) : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // Several fixes can arrive in one batch; handle them in capture order.
            val locations = result.locations
            // Wall and elapsed clocks are read per fix, so each validation sees the moment that
            // fix was handled.
            locations.sortedBy { it.time }.forEach { location ->
                val observedWallMs = System.currentTimeMillis()
                val observedElapsedMs = android.os.SystemClock.elapsedRealtime()
                val sample = DriverLocationService.toSample(location, observedWallMs)
                val decision = LocationValidator.validate(
                    sample,
                    service.lastSample,
                    TrackingState.getMode(service),
                    observedWallMs,
                    observedElapsedMs,
                )
                val reason = decision.rejectionReason
                if (!decision.accepted) {
                    // A rejection with no reason is counted as "unknown".
                    TrackingState.recordRejection(service, reason ?: "unknown")
                    // A duplicate fix is not queued, but still counts for arrival and live updates.
                    if (reason == "duplicate") {
                        val mode = TrackingState.getMode(service)
                        // Reuses the stored sequence (0 if none is stored) rather than a new one,
                        // because recordSample is not called for a duplicate.
                        val sequence = service.getSharedPreferences(
                            "dorravex_driver_tracking",
                            android.content.Context.MODE_PRIVATE,
                        ).getLong("sequence", 0L)
                        service.offerSample(location, sample, sequence)
                        service.checkArrival(sample, mode)
                        val speed = sample.speedMps
                        // A live send needs a live interval for the mode and apparent movement: a
                        // speed of 0.3 is skipped, while 0.5 is sent, as is a null or non-finite
                        // speed.
                        if (
                            GeoUtils.liveIntervalMs(mode) != null &&
                            (speed == null || !speed.isFinite() || speed >= 0.5)
                        ) {
                            DriverLocationService.sendTrackingSample(
                                location = location,
                                sample = sample,
                                capturedAt = Instant.ofEpochMilli(sample.capturedAtMs).toString(),
                                mode = mode,
                                rideId = TrackingState.getRideId(service),
                                sequence = sequence,
                            )
                        }
                    }
                } else {
                    DriverLocationService.recordSample(
                        service,
                        location,
                        sample,
                        12,
                    )
                }
            }
            // The batch's last fix, as delivered, decides accuracy; an empty batch stops here.
            val latest = locations.lastOrNull() ?: return
            val accuracy = latest.accuracy.toDouble()
            val mode = TrackingState.getMode(service)
            // Outside "available" the flag is reset without requesting updates again.
            if (mode != "available") {
                service.lowAccuracy = false
                return
            }
            // Hysteresis: the flag turns on above 200 and off only at 100 or below, so an accuracy
            // of 150 leaves it as it was.
            val lowAccuracy =
                if (service.lowAccuracy) accuracy > 100.0 else accuracy > 200.0
            // Updates are requested again only when the flag flips, not on every batch.
            if (lowAccuracy != service.lowAccuracy) {
                service.lowAccuracy = lowAccuracy
                service.requestLocationUpdates(mode)
            }
        }

    }
