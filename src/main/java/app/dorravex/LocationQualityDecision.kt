package app.dorravex

/**
 * The validator's verdict on a fix: accepted, or rejected with a reason.
 */
class LocationQualityDecision(
    @JvmField val accepted: Boolean = true,
    @JvmField val rejectionReason: String? = null,
)
