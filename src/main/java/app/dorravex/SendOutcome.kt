package app.dorravex

/**
 * How one live location send ended.
 */
enum class SendOutcome {
    SENT,
    SKIPPED,
    RIDE_ENDED,
    DEVICE_REPLACED,
    RATE_LIMITED,
    UNSUPPORTED,
    STAGE_CLOSED,
    RETRYABLE,
}
