/*
 * Pairs a destination key with coordinates that may each be missing.
 */
package app.dorravex

data class DestinationContext(
  val key: String,
  val latitude: Double?,
  val longitude: Double?,
)
