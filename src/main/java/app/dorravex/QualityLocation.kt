/*
 * Location fix with accuracy and capture time. Speed and the elapsed-realtime stamp may be
 * missing.
 */
package app.dorravex

data class QualityLocation(
    @JvmField val latitude: Double,
    @JvmField val longitude: Double,
    @JvmField val accuracyM: Double,
    @JvmField val speedMps: Double?,
    @JvmField val capturedAtMs: Long,
    @JvmField val elapsedRealtimeMs: Long?,
)
