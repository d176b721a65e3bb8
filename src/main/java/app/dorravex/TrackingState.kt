/*
 * Reads and writes driver-tracking state in shared preferences, covering mode, ride, destination,
 * network, rejections and sync. It combines that state with the location queue database into a
 * Capacitor JSObject status. Writers use apply, so changes are visible in memory at once and reach
 * disk asynchronously. buildStatus derives tracking, sync and queue-storage health from
 * timestamps, counters and thresholds. stopTracking resets the run-specific keys.
 */
package app.dorravex

import com.getcapacitor.JSObject
import pe.dorravex.app.DriverLocationService

/**
 * Holds driver-tracking state in the "dorravex_driver_tracking" preferences file. Coordinates are
 * stored as the raw bits of a Double inside a Long.
 */
object TrackingState {
  val trackingKeys = TrackingConstants.trackingKeys

  /**
   * Removes only the three destination keys; arrival keys stay.
   */
  fun clearDestination(context: android.content.Context) {
    context.getSharedPreferences("dorravex_driver_tracking", android.content.Context.MODE_PRIVATE)
      .edit()
      .remove("destination_key")
      .remove("destination_latitude")
      .remove("destination_longitude")
      .apply()
  }

  fun readDestination(context: DriverLocationService): TrackingDestination? {
    val prefs = context.getSharedPreferences("dorravex_driver_tracking", android.content.Context.MODE_PRIVATE)
    // Returns null unless the key is non-blank and both coordinates are stored and finite; a NaN
    // or infinite bit pattern also yields null.
    val key = prefs.getString("destination_key", null)?.takeIf(String::isNotBlank) ?: return null
    if (
      !prefs.contains("destination_latitude") ||
      !prefs.contains("destination_longitude")
    ) {
      return null
    }
    val latitude = java.lang.Double.longBitsToDouble(
      prefs.getLong("destination_latitude", 0),
    )
    val longitude = java.lang.Double.longBitsToDouble(
      prefs.getLong("destination_longitude", 0),
    )
    return if (kotlin.math.abs(latitude).isFinite() && kotlin.math.abs(longitude).isFinite()) {
      TrackingDestination(key, latitude, longitude)
    } else {
      null
    }
  }

  /**
   * Milliseconds from an ISO-8601 instant to now; future instants give 0, and null or unparseable
   * text gives null.
   */
  fun parseAgeMillis(value: String?): Long? {
    return value?.let {
      runCatching {
        java.time.Duration.between(java.time.Instant.parse(it), java.time.Instant.now())
          .toMillis()
          .coerceAtLeast(0)
      }.getOrNull()
    }
  }

  fun buildStartPayload(context: android.content.Context, mode: String, rideId: String?): JSObject {
    // Starts from the stored status and overrides running, mode and rideId, so the payload
    // reflects the start even before preferences change; a null rideId leaves any stored one in
    // place.
    return buildStatus(context).apply {
      put("running", true)
      put("mode", mode)
      rideId?.let { put("rideId", it) }
    }
  }

  fun isRunning(context: android.content.Context): Boolean {
    return context.getSharedPreferences("dorravex_driver_tracking", android.content.Context.MODE_PRIVATE)
      .getBoolean("running", false)
  }

  /**
   * Defaults to offline when no mode is stored.
   */
  fun getMode(context: android.content.Context): String {
    return context.getSharedPreferences("dorravex_driver_tracking", android.content.Context.MODE_PRIVATE)
      .getString("mode", "offline") ?: "offline"
  }

  fun nowIsoString(): String {
    return java.time.Instant.now().toString()
  }

  /**
   * A successful live send clears the previous live error.
   */
  fun recordLiveSent(context: android.content.Context) {
    val sentAt = nowIsoString()
    context.getSharedPreferences("dorravex_driver_tracking", android.content.Context.MODE_PRIVATE)
      .edit()
      .putString("last_live_sent_at", sentAt)
      .remove("last_live_error")
      .apply()
  }

  fun recordNetworkValidated(context: DriverLocationService, validated: Boolean) {
    val now = nowIsoString()
    val prefs = context.getSharedPreferences("dorravex_driver_tracking", android.content.Context.MODE_PRIVATE)
    // previous is null when the key was never written, which tells a first report apart from a
    // stored false.
    val previous = if (prefs.contains("network_validated")) prefs.getBoolean("network_validated", false) else null
    val editor = prefs.edit().putBoolean("network_validated", validated)
    // Cases: validated clears the offline time; unvalidated after validated or unknown stamps now;
    // unvalidated again keeps the first stamp unless it is missing.
    if (validated) {
      editor.remove("network_offline_since")
    } else if (previous != false || !prefs.contains("network_offline_since")) {
      // Keep the first offline timestamp while the network stays unvalidated.
      editor.putString("network_offline_since", now)
    }
    editor.apply()
  }

  fun recordRejection(context: android.content.Context, reason: String) {
    val rejectedAt = nowIsoString()
    val prefs = context.getSharedPreferences("dorravex_driver_tracking", android.content.Context.MODE_PRIVATE)
    // Increments the counter and stamps reason and time in one edit.
    prefs.edit()
      .putInt("rejected_sample_count", prefs.getInt("rejected_sample_count", 0) + 1)
      .putString("last_rejection_reason", reason)
      .putString("last_rejection_at", rejectedAt)
      .apply()
  }

  fun getRideId(context: android.content.Context): String? {
    return context.getSharedPreferences("dorravex_driver_tracking", android.content.Context.MODE_PRIVATE)
      .getString("ride_id", null)
  }

  fun buildStatus(context: android.content.Context): JSObject {
    val prefs = context.getSharedPreferences("dorravex_driver_tracking", android.content.Context.MODE_PRIVATE)
    // The database is opened per call and closed by use once the status is built.
    return LocationQueueDb(context).use { db ->
      val status = JSObject()
      val latest = db.latestSample()
      val queued = db.pendingCount()
      // Finds the oldest unuploaded sample by sequence, not by capture time.
      val oldestQueuedAt = db.readableDatabase.rawQuery(
        "SELECT captured_at FROM location_samples WHERE uploaded = 0 ORDER BY sequence LIMIT 1",
        null,
      ).use { cursor: android.database.Cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
      }
      val storageBytes = db.databaseSizeBytes()
      val oldestQueuedAgeMillis = parseAgeMillis(oldestQueuedAt)
      // Either count or size can raise the level: 1_200 samples in 2 MB is WARNING, 10 samples in
      // 60 MB is CRITICAL.
      val queueStorageHealth = when {
        queued >= 5_000 || storageBytes >= 50L * 1024 * 1024 -> QueueHealth.CRITICAL
        queued >= 1_000 || storageBytes >= 10L * 1024 * 1024 -> QueueHealth.WARNING
        else -> QueueHealth.HEALTHY
      }
      val running = prefs.getBoolean("running", false)
      val mode = prefs.getString("mode", "offline") ?: "offline"
      val lastSampleAt = prefs.getString("last_sample_at", null)
      val startedAt = prefs.getString("started_at", null)
      val restartRecoveryPending = prefs.getBoolean("restart_recovery_pending", false)
      val sampleAgeMillis = parseAgeMillis(lastSampleAt)
      // Before any sample, age is measured from started_at.
      val watchdogAgeMillis = sampleAgeMillis ?: parseAgeMillis(startedAt)
      // Each mode has its own threshold; any other mode uses 120 seconds.
      val watchdogThresholdMillis = when (mode) {
        "assigned" -> 60_000L
        "in_trip" -> 45_000L
        "sos" -> 30_000L
        else -> 120_000L
      }
      // Before the first sample the service counts as starting until the mode's threshold passes.
      val trackingHealth = when {
        // Checked in order: in_trip started 30 s ago with no sample is starting, 50 s ago is
        // recovering; a last sample 50 s old is also recovering.
        !running -> "stopped"
        restartRecoveryPending -> "recovering"
        // With neither timestamp parseable the state stays starting.
        lastSampleAt == null && watchdogAgeMillis == null -> "starting"
        lastSampleAt == null && watchdogAgeMillis != null && watchdogAgeMillis < watchdogThresholdMillis -> "starting"
        watchdogAgeMillis != null && watchdogAgeMillis >= watchdogThresholdMillis -> "recovering"
        else -> "healthy"
      }
      val offlineSyncPending = prefs.getBoolean("offline_sync_pending", false)
      val consecutiveSyncFailures = prefs.getInt("consecutive_sync_failures", 0)
      val syncHealth = when {
        // With nothing queued and no offline sync owed, three failures still mean ERROR, any
        // recorded success means HEALTHY, otherwise IDLE.
        queued <= 0 && !offlineSyncPending -> {
          if (consecutiveSyncFailures >= 3) SyncHealth.ERROR else if (prefs.contains("last_sync_success_at")) SyncHealth.HEALTHY else SyncHealth.IDLE
        }
        consecutiveSyncFailures >= 3 -> SyncHealth.ERROR
        // Queued work is DELAYED once the oldest queued sample is five minutes old; ERROR takes
        // precedence.
        oldestQueuedAgeMillis != null && oldestQueuedAgeMillis >= 300_000 -> SyncHealth.DELAYED
        else -> SyncHealth.PENDING
      }

      prefs.getString("device_replaced_at", null)?.let { status.put("deviceReplacedAt", it) }
      status.put("running", running)
      status.put("mode", mode)
      prefs.getString("ride_id", null)?.let { status.put("rideId", it) }
      status.put("queuedSamples", queued)
      status.put("queueStorageBytes", storageBytes)
      status.put("queueStorageHealth", queueStorageHealth.value)
      status.put("syncHealth", syncHealth.value)
      status.put("consecutiveSyncFailures", consecutiveSyncFailures)
      // Ages are reported in whole seconds, truncated.
      oldestQueuedAgeMillis?.let { status.put("oldestQueuedAgeSeconds", it / 1_000) }
      lastSampleAt?.let { status.put("lastSampleAt", it) }
      // Accuracy is stored as a Float and widened.
      if (prefs.contains("last_accuracy_m")) {
        status.put("lastAccuracyM", prefs.getFloat("last_accuracy_m", 0f).toDouble())
      }
      // Coordinates come from the newest database sample and fall back to the preference bits only
      // when the queue has none.
      if (latest != null) {
        status.put("lastLatitude", latest.latitude)
        status.put("lastLongitude", latest.longitude)
        latest.speedMps?.let { status.put("lastSpeedMps", it) }
        latest.bearingDegrees?.let { status.put("lastBearingDegrees", it) }
      } else if (
        prefs.contains("last_latitude") &&
        prefs.contains("last_longitude")
      ) {
        status.put(
          "lastLatitude",
          java.lang.Double.longBitsToDouble(prefs.getLong("last_latitude", 0)),
        )
        status.put(
          "lastLongitude",
          java.lang.Double.longBitsToDouble(prefs.getLong("last_longitude", 0)),
        )
      }
      status.put(
        "rejectedSamples",
        prefs.getInt("rejected_sample_count", 0),
      )
      prefs.getString("last_rejection_reason", null)?.let {
        status.put("lastRejectionReason", it)
      }
      prefs.getString("last_rejection_at", null)?.let {
        status.put("lastRejectionAt", it)
      }
      prefs.getString("last_upload_at", null)?.let { status.put("lastUploadAt", it) }
      prefs.getString("last_sync_attempt_at", null)?.let { status.put("lastSyncAttemptAt", it) }
      prefs.getString("last_sync_success_at", null)?.let { status.put("lastSyncSuccessAt", it) }
      prefs.getString("last_sync_failure_at", null)?.let { status.put("lastSyncFailureAt", it) }
      prefs.getString("last_sync_error", null)?.let { status.put("lastSyncError", it) }
      prefs.getString("last_recovery_at", null)?.let { status.put("lastRecoveryAt", it) }
      sampleAgeMillis?.let { status.put("sampleAgeSeconds", it / 1_000) }
      status.put("recoveryCount", prefs.getInt("recovery_count", 0))
      status.put("restartRecoveryPending", restartRecoveryPending)
      prefs.getString("last_restart_recovery_at", null)?.let {
        status.put("lastRestartRecoveryAt", it)
      }
      prefs.getString("last_restart_reason", null)?.let {
        status.put("lastRestartReason", it)
      }
      status.put("networkMonitorActive", prefs.getBoolean("network_monitor_active", false))
      // networkValidated is omitted until that key has been written.
      if (prefs.contains("network_validated")) {
        status.put("networkValidated", prefs.getBoolean("network_validated", false))
      }
      prefs.getString("network_offline_since", null)?.let {
        status.put("networkOfflineSince", it)
      }
      prefs.getString("last_network_recovery_at", null)?.let {
        status.put("lastNetworkRecoveryAt", it)
      }
      status.put(
        "networkRecoveryCount",
        prefs.getInt("network_recovery_count", 0),
      )
      status.put("trackingHealth", trackingHealth)
      // destinationKey is reported even when coordinates are missing, unlike readDestination.
      prefs.getString("destination_key", null)?.let {
        status.put("destinationKey", it)
      }
      val arrivalKey = prefs.getString("arrival_key", null)
      // Arrival is reported only once reached, as left when the leaving reminder was set,
      // otherwise as reached.
      if (arrivalKey != null && prefs.getBoolean("arrival_reached", false)) {
        status.put("destinationArrivalKey", arrivalKey)
        status.put(
          "destinationArrivalState",
          if (prefs.getBoolean("arrival_left_reminded", false)) "left" else "reached",
        )
      }
      prefs.getString("last_live_sent_at", null)?.let {
        status.put("lastLiveSentAt", it)
      }
      prefs.getString("last_live_error", null)?.let {
        status.put("lastLiveError", it)
      }
      // Server dispatch fields appear only when the dispatchable flag exists; stopTracking removes
      // all three.
      if (prefs.contains("server_dispatchable")) {
        status.put(
          "serverDispatchable",
          prefs.getBoolean("server_dispatchable", false),
        )
        prefs.getString("server_dispatch_reason", null)
          ?.let { status.put("serverDispatchReason", it) }
        parseAgeMillis(
          prefs.getString("server_dispatch_at", null),
        )?.let { status.put("serverDispatchAgeSeconds", it / 1_000) }
      }
      status
    }
  }

  /**
   * Ends a run: marks tracking as not running and offline, records whether an offline sync is
   * still owed, and clears restart recovery. It also removes the ride, server dispatch and
   * destination keys; counters, sync history and arrival keys stay.
   */
  fun stopTracking(context: android.content.Context, syncPending: Boolean) {
    context.getSharedPreferences("dorravex_driver_tracking", android.content.Context.MODE_PRIVATE)
      .edit()
      .putBoolean("running", false)
      .putString("mode", "offline")
      .putBoolean("offline_sync_pending", syncPending)
      .putBoolean("restart_recovery_pending", false)
      .remove("ride_id")
      .remove("server_dispatchable")
      .remove("server_dispatch_reason")
      .remove("server_dispatch_at")
      .remove("destination_key")
      .remove("destination_latitude")
      .remove("destination_longitude")
      .apply()
  }

}
