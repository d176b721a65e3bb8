package app.dorravex

/**
 * One recorded fix waiting to be sent live for a ride, in the shape ServerClock puts on the wire.
 */
data class PendingSample(
    val rideId: String,
    val mode: String,
    val sequence: Long,
    val latitude: Double,
    val longitude: Double,
    val accuracyM: Double,
    val speedMps: Double?,
    val bearingDegrees: Double?,
    val capturedAtMs: Long,
    val elapsedRealtimeMs: Long?,
)
