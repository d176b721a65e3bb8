package app.dorravex

/**
 * What a fix means for the arrival at the destination.
 */
enum class ProximityEvent {
    NONE,
    REACHED,
    LEFT,
}
