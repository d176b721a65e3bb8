package app.common

import app.dorravex.GeoPoint
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object GeoUtils {
    // Haversine distance in meters between two points.
    fun distanceMeters(first: GeoPoint, second: GeoPoint): Double {
        val dLat = Math.toRadians(second.latitude - first.latitude)
        val dLng = Math.toRadians(second.longitude - first.longitude)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(first.latitude)) * cos(Math.toRadians(second.latitude)) *
            sin(dLng / 2) * sin(dLng / 2)
        // 1.2742E7 is twice the mean Earth radius in meters
        return asin(sqrt(h.coerceIn(0.0, 1.0))) * 1.2742E7
    }

    /**
     * The spacing of live sends in a tracking mode; null for a mode that sends none. Matching is
     * exact and case-sensitive, e.g. "sos" gives 1000 and "idle" gives null.
     */
    fun liveIntervalMs(mode: String): Long? = when (mode) {
        "sos" -> 1000L
        "in_trip" -> 2000L
        "assigned" -> 2000L
        else -> null
    }
}
