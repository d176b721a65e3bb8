package app.dorravex

object TrackingConstants {
    /**
     * The preferences that make up a tracking session in "dorravex_driver_tracking".
     */
    val trackingKeys = listOf("running", "mode", "ride_id")
}
