package app.dorravex

/**
 * How full the location queue is, as the status report names it.
 */
enum class QueueHealth(val value: String) {
    HEALTHY("healthy"),
    WARNING("warning"),
    CRITICAL("critical"),
}
