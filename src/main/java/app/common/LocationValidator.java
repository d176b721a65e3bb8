/*
 * Decides whether a new location fix is usable and returns a LocationQualityDecision: either the
 * no-argument decision or a rejection carrying a reason string. Checks run in a fixed order and
 * the first failure wins. Coordinates, accuracy, speed and age judge the fix alone. When a
 * previous fix exists, ordering, mode-specific duplicate detection and an accuracy-adjusted speed
 * limit then compare the two.
 */
package app.common;

import androidx.core.math.MathUtils;
import app.tracking.DuplicateThreshold;
import app.dorravex.LocationQualityDecision;
import app.dorravex.QualityLocation;

public abstract class LocationValidator {
    public static LocationQualityDecision validate(QualityLocation current, QualityLocation previous, String mode, long nowMs, Long nowElapsedMs) {
        long age;
        long interval;
        DuplicateThreshold threshold;
        long capturedAt = current.capturedAtMs;
        Double speed = current.speedMps;
        double accuracy = current.accuracyM;
        double longitude = current.longitude;
        double latitude = current.latitude;
        // Range checks are written so that NaN values are rejected as well.
        if (!(Math.abs(latitude) <= Double.MAX_VALUE && Math.abs(longitude) <= Double.MAX_VALUE && -90.0d <= latitude && latitude <= 90.0d && -180.0d <= longitude && longitude <= 180.0d)) {
            return reject("invalid_coordinate");
        }
        // Accuracy must be finite and between 0 and 500 m, so a fix reporting 600 m is rejected as
        // poor_accuracy.
        if (!(Math.abs(accuracy) <= Double.MAX_VALUE) || accuracy < 0.0d || accuracy > 500.0d) {
            return new LocationQualityDecision(false, "poor_accuracy");
        }
        // A missing speed passes, but a reported one must be finite and between 0 and 120 m/s.
        if (speed != null && (!(Math.abs(speed.doubleValue()) <= Double.MAX_VALUE) || speed.doubleValue() < 0.0d || speed.doubleValue() > 120.0d)) {
            return new LocationQualityDecision(false, "invalid_speed");
        }
        Long elapsed = current.elapsedRealtimeMs;
        // Non-positive elapsed-realtime stamps count as absent, which sends the age and interval
        // steps to wall-clock time.
        if (elapsed == null || elapsed.longValue() <= 0) {
            elapsed = null;
        }
        // Prefer the monotonic clock when both sides provide it.
        if (elapsed == null || nowElapsedMs == null || nowElapsedMs <= 0) {
            age = nowMs - capturedAt;
        } else {
            age = nowElapsedMs - elapsed.longValue();
        }
        // Fixes up to 10 s ahead of now and up to 120 s old pass. For example, now 1,000,000 ms
        // and capture 870,000 ms give an age of 130,000, which is stale.
        if (age > 120000 || age < -10000) {
            return new LocationQualityDecision(false, "stale");
        }
        // With no previous fix, only the single-fix checks apply.
        if (previous == null) {
            return new LocationQualityDecision();
        }
        Long previousElapsed = previous.elapsedRealtimeMs;
        if (previousElapsed == null || previousElapsed.longValue() <= 0) {
            previousElapsed = null;
        }
        // Elapsed realtime is used only when both fixes carry it, so the two clocks are never
        // mixed in one subtraction.
        if (elapsed == null || previousElapsed == null) {
            interval = capturedAt - previous.capturedAtMs;
        } else {
            interval = elapsed.longValue() - previousElapsed.longValue();
        }
        // Equal or reversed timestamps give out_of_order, which also keeps the later division by
        // the interval away from zero and negatives.
        if (interval <= 0) {
            return new LocationQualityDecision(false, "out_of_order");
        }
        double previousLatitude = previous.latitude;
        double previousLongitude = previous.longitude;
        double deltaLatitude = Math.toRadians(latitude - previousLatitude);
        double deltaLongitude = Math.toRadians(longitude - previousLongitude);
        double halfLatitudeSin = Math.sin(deltaLatitude / 2.0d);
        // Haversine distance in meters.
        double distance = 2.0d * Math.asin(Math.sqrt(MathUtils.clamp(Math.sin(deltaLongitude / 2.0d) * ((Math.cos(Math.toRadians(previousLatitude)) * Math.cos(Math.toRadians(latitude))) * Math.sin(deltaLongitude / 2.0d)) + (halfLatitudeSin * halfLatitudeSin), 0.0d, 1.0d))) * 6371000.0d;
        threshold = null;
        // Unknown or other modes get the default of 8 m within 60 s.
        switch (mode.hashCode()) {
            case -369881650:
                if (mode.equals("assigned")) {
                    threshold = new DuplicateThreshold(5.0d, 30000L);
                }
                break;
            case 114071:
                if (mode.equals("sos")) {
                    threshold = new DuplicateThreshold(2.0d, 8000L);
                }
                break;
            case 1939115775:
                if (mode.equals("in_trip")) {
                    threshold = new DuplicateThreshold(3.0d, 15000L);
                }
                break;
        }
        if (threshold == null) {
            threshold = new DuplicateThreshold(8.0d, 60000L);
        }
        // Both limits must hold. In sos mode a 1.5 m move after 5,000 ms is a duplicate, while the
        // same move after 9,000 ms is not.
        if (distance <= threshold.distanceM && interval < threshold.intervalMs) {
            return new LocationQualityDecision(false, "duplicate");
        }
        // Both accuracy radii are subtracted from the distance, the result is floored at zero, and
        // it is divided by the interval in seconds. For example, 1,000 m with accuracies 20 and 30
        // over 5,000 ms gives 950 / 5 = 190 m/s, which is above 80 and so an implausible_jump.
        return Math.max(0.0d, (distance - previous.accuracyM) - current.accuracyM) / (interval / 1000.0d) > 80.0d ? new LocationQualityDecision(false, "implausible_jump") : new LocationQualityDecision();
    }

    /**
     * Gives the same result as building a rejection directly with the given reason.
     */
    public static LocationQualityDecision reject(String reason) {
        return new LocationQualityDecision(false, reason);
    }
}
