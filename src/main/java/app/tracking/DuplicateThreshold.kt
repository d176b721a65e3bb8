package app.tracking

/**
 * A fix this close to the previous one, this soon after it, counts as a duplicate.
 */
class DuplicateThreshold(
    @JvmField val distanceM: Double,
    @JvmField val intervalMs: Long,
)
