/*
 * Location sample ordered by sequence and tagged with tracking mode and an optional ride, with its
 * time as text.
 */
package app.dorravex

data class QueuedLocationSample(
  val sequence: Long,
  val latitude: Double,
  val longitude: Double,
  val accuracyM: Double,
  val speedMps: Double?,
  val bearingDegrees: Double?,
  val capturedAt: String,
  val mode: String,
  val rideId: String?,
)
