/*
 * Tests the location validator's rules on a single fix and on a fix compared with the previous
 * one. A helper reduces each result to "ok" or its rejection reason.
 */
package app.common

import app.dorravex.QualityLocation
import org.junit.Assert.assertEquals
import org.junit.Test

class LocationValidatorTest {
    private val now = 1_000_000_000L

    /**
     * The defaults pass every single-fix check, so each case changes only the field it tests.
     */
    private fun fix(
        lat: Double = -12.0,
        lng: Double = -77.0,
        accuracy: Double = 10.0,
        speed: Double? = 3.0,
        at: Long = now,
        elapsed: Long? = null,
    ) = QualityLocation(lat, lng, accuracy, speed, at, elapsed)

    /**
     * nowElapsed defaults to 0, so the device side has a monotonic time. A fix without elapsed
     * still falls back to the wall clock.
     */
    private fun verdict(current: QualityLocation, previous: QualityLocation? = null, mode: String = "available", nowElapsed: Long? = 0L) =
        LocationValidator.validate(current, previous, mode, now, nowElapsed).let { if (it.accepted) "ok" else it.rejectionReason }

    @Test
    fun aFixMustHaveValidCoordinatesAccuracySpeedAndAge() {
        // The limits are inclusive: 500 m accuracy passes and 500.5 fails. A missing speed is not
        // checked.
        assertEquals("ok", verdict(fix(accuracy = 500.0, speed = null)))
        assertEquals("invalid_coordinate", verdict(fix(lat = 90.5)))
        assertEquals("invalid_coordinate", verdict(fix(lng = Double.NaN)))
        assertEquals("poor_accuracy", verdict(fix(accuracy = 500.5)))
        assertEquals("poor_accuracy", verdict(fix(accuracy = Double.NaN)))
        assertEquals("invalid_speed", verdict(fix(speed = 120.5)))
        assertEquals("invalid_speed", verdict(fix(speed = -1.0)))
        // A fix 120 s old passes and one 1 ms older is stale; a fix 10.001 s in the future is
        // stale too.
        assertEquals("ok", verdict(fix(at = now - 120_000)))
        assertEquals("stale", verdict(fix(at = now - 120_001)))
        assertEquals("stale", verdict(fix(at = now + 10_001)))
        // The monotonic clock wins when both sides have it, whatever the wall clock says.
        assertEquals("ok", verdict(fix(at = now - 500_000, elapsed = 50_000), nowElapsed = 60_000))
        // From 50_000 to 200_000 is 150 s on the monotonic clock, so the fix is stale even though
        // its wall time is now.
        assertEquals("stale", verdict(fix(elapsed = 50_000), nowElapsed = 200_000))
        // Without the current monotonic time the wall clock decides.
        assertEquals("stale", verdict(fix(at = now - 120_001, elapsed = 50_000), nowElapsed = null))
    }

    @Test
    fun aFixIsComparedWithThePreviousOneByTimeDistanceAndSpeed() {
        val previous = fix(at = now - 10_000)
        assertEquals("out_of_order", verdict(fix(at = now - 10_000), previous))
        // Duplicates: within 8 m and 60 s when available, 3 m and 15 s in a trip.
        assertEquals("duplicate", verdict(fix(lat = -12.00007), previous))
        assertEquals("ok", verdict(fix(lat = -12.00007), previous, "in_trip"))
        assertEquals("duplicate", verdict(fix(lat = -12.00002), previous, "in_trip"))
        // At 15 s after the previous fix, the in-trip window no longer counts it as a duplicate.
        assertEquals("ok", verdict(fix(lat = -12.00002, at = now + 5_000), previous, "in_trip"))
        // 1000 m in 10 s with accuracies 10 and 10 is (1000 - 20) / 10 = 98 m/s, over 80.
        assertEquals("implausible_jump", verdict(fix(lat = -12.009), previous))
        // 0.0072° is about 800 m: (800 - 20) / 10 = 78 m/s, under 80.
        assertEquals("ok", verdict(fix(lat = -12.0072), previous))
    }
}
