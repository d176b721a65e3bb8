package app.dorravex

/**
 * How the upload of the location queue is going, as the status report names it.
 */
enum class SyncHealth(val value: String) {
    IDLE("idle"),
    HEALTHY("healthy"),
    PENDING("pending"),
    DELAYED("delayed"),
    ERROR("error"),
}
