package app.dorravex

/**
 * Arrival progress for one destination: reached, the leave reminder given, and when the driver
 * came near and nearly stopped (null when not near).
 */
data class ProximityState(
    val key: String,
    val reached: Boolean,
    val leftReminded: Boolean,
    val nearSinceMs: Long?,
)
