package app.dorravex

/**
 * A position, with the bearing and speed of the fix when it had them.
 */
data class GeoPoint(
    val latitude: Double,
    val longitude: Double,
    val bearing: Double? = null,
    val speed: Double? = null,
)
