/*
 * Builds the live upload body for a queued sample and refines the device-to-server clock offset
 * from that upload's response timing. The best reading is shared across threads through volatile
 * fields, replaced under a lock, then persisted.
 */
package app.dorravex

/**
 * Best-effort offset between the device clock and the server clock, estimated
 * from location-sample upload responses with the round-trip midpoint. The
 * lowest-uncertainty estimate is kept until it is older than ten minutes.
 */
object ServerClock {
  @Volatile var bestReading: ClockReading? = null
  @Volatile var bestReadingElapsedMs: Long = 0L

  fun buildSamplePayload(
    installationId: String,
    sample: PendingSample,
    sentElapsedMs: Long,
  ): Map<String, Any?> = mapOf(
    "installationId" to installationId,
    "live" to true,
    "rideId" to sample.rideId,
    "appBuildNumber" to 105,
    "deviceNowMs" to System.currentTimeMillis(),
    "sample" to buildMap<String, Any?> {
      put("sequence", sample.sequence)
      put("lat", sample.latitude)
      put("lng", sample.longitude)
      put("accuracy", sample.accuracyM)
      // Null, NaN or infinite speed and bearing values are omitted rather than sent.
      sample.speedMps
        ?.takeIf { it.isFinite() }
        ?.let { put("speedMps", it) }
      sample.bearingDegrees
        ?.takeIf { it.isFinite() }
        ?.let { put("bearingDegrees", it) }
      put("capturedAt", java.time.Instant.ofEpochMilli(sample.capturedAtMs).toString())
      // Age is sent only when the capture elapsed time is known and not later than sentElapsedMs,
      // e.g. captured at 1_000 and sent at 1_500 gives ageMs 500.
      sample.elapsedRealtimeMs
        ?.takeIf { sentElapsedMs >= it }
        ?.let { put("ageMs", sentElapsedMs - it) }
    },
  )

  fun updateOffset(
    context: android.content.Context?,
    responseBody: Any?,
    sentEpochMs: Long,
    receivedEpochMs: Long,
    receivedElapsedMs: Long,
  ) {
    // A missing or non-numeric serverNowMs ends the call without changing or saving anything.
    val serverNowMs = ((responseBody as? Map<*, *>)
      ?.get("serverNowMs") as? Number)
      ?.toLong()
      ?: return
    synchronized(this) {
      val roundTripMs = receivedEpochMs - sentEpochMs
      // Round trips outside 0 to 6 seconds, including a wall clock that went backwards, are
      // discarded.
      if (serverNowMs <= 0L || roundTripMs !in 0..6_000L) return
      val oneWayEstimateMs = roundTripMs / 2
      // Example: sent at 10_000, received at 10_400, server at 9_000 gives a one-way estimate of
      // 200 and an offset of 1_200.
      val candidate = ClockReading(
        sentEpochMs + oneWayEstimateMs - serverNowMs,
        oneWayEstimateMs,
      )
      val current = bestReading
      // A kept reading older than ten minutes of elapsed time yields to any candidate; otherwise
      // only an equal or lower one-way estimate wins.
      val expired = receivedElapsedMs - bestReadingElapsedMs > 10 * 60_000L
      if (current == null || expired || oneWayEstimateMs <= current.uncertaintyMs) {
        bestReading = candidate
        bestReadingElapsedMs = receivedElapsedMs
      }
    }
    val reading = bestReading ?: return
    // Saves the best reading even when this candidate lost; a null context skips saving, and write
    // errors are swallowed.
    runCatching {
      context
        ?.getSharedPreferences("dorravex_server_clock", android.content.Context.MODE_PRIVATE)
        ?.edit()
        ?.putLong("offset_ms", reading.offsetMs)
        ?.putLong("uncertainty_ms", reading.uncertaintyMs)
        ?.putLong("saved_at_wall_ms", receivedEpochMs)
        ?.apply()
    }
  }
}
