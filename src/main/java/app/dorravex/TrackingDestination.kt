/*
 * Immutable value pairing a destination key with its latitude and longitude.
 */
package app.dorravex

data class TrackingDestination(
  val key: String,
  val latitude: Double,
  val longitude: Double,
)
