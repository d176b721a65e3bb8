package app.dorravex

/**
 * A location fix with accuracy in meters; speed and elapsed realtime are optional.
 */
data class QualityLocation(
    val latitude: Double,
    val longitude: Double,
    val accuracyM: Double,
    val speedMps: Double?,
    val capturedAtMs: Long,
    val elapsedRealtimeMs: Long?,
)
