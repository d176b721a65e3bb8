/*
 * Keeps location samples in a local SQLite queue until they are uploaded, then holds them for a
 * while as sent history. enqueue adds rows keyed by a unique sequence. loadPending hands out the
 * oldest unsent rows in sequence order, and markUploaded flags a whole batch at once by its
 * highest sequence. pruneUploaded later removes sent rows, while deleteModesNotIn removes unsent
 * rows. Write-ahead logging is turned on at construction, so databaseSizeBytes also counts the
 * -wal and -shm side files.
 */
package app.dorravex

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import java.io.File
import java.time.Instant

class LocationQueueDb(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    "dorravex_location_queue.db",
    null,
    2
) {
    /**
     * Application context, used for the database path and for the maintenance preferences read in
     * pruneUploaded.
     */
    val appContext: Context = context.applicationContext

    /**
     * The name must stay equal to the one passed to the constructor; databaseSizeBytes derives the
     * side file names from this path.
     */
    val databaseFile: File = appContext.getDatabasePath("dorravex_location_queue.db")

    init {
        // Runs in init, before writableDatabase or readableDatabase first opens the file.
        setWriteAheadLoggingEnabled(true)
    }

    /**
     * Fresh installs get the version 2 schema directly, uploaded_at included, so onUpgrade does
     * not run for them.
     */
    override fun onCreate(database: SQLiteDatabase) {
        database.execSQL(
            """
            CREATE TABLE location_samples (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sequence INTEGER NOT NULL UNIQUE,
                latitude REAL NOT NULL,
                longitude REAL NOT NULL,
                accuracy_m REAL NOT NULL,
                speed_mps REAL,
                bearing_degrees REAL,
                captured_at TEXT NOT NULL,
                mode TEXT NOT NULL,
                ride_id TEXT,
                uploaded INTEGER NOT NULL DEFAULT 0,
                uploaded_at TEXT
            )
            """.trimIndent(),
        )
        // The index leads with uploaded and then sequence, matching the pending filter and the
        // ordering by sequence.
        database.execSQL(
            "CREATE INDEX location_samples_pending " +
                "ON location_samples(uploaded, sequence)",
        )
    }

    /**
     * Rows that were already marked uploaded before this step keep a NULL uploaded_at, and the IS
     * NOT NULL check in pruneUploaded leaves those rows in place.
     */
    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            database.execSQL("ALTER TABLE location_samples ADD COLUMN uploaded_at TEXT")
        }
    }

    /**
     * insertOrThrow throws if the sequence already exists (UNIQUE), or if capturedAt or mode is
     * null, because those columns are NOT NULL.
     */
    fun enqueue(
        sequence: Long,
        location: Location,
        capturedAt: String?,
        mode: String?,
        rideId: String?,
    ) {
        val database = writableDatabase
        val values = ContentValues().apply {
            put("sequence", sequence)
            put("latitude", location.latitude)
            put("longitude", location.longitude)
            put("accuracy_m", location.accuracy.toDouble())
            // If the fix has no speed or bearing, the column is left out and stays NULL, and
            // readers get null instead of 0.
            if (location.hasSpeed()) put("speed_mps", location.speed.toDouble())
            if (location.hasBearing()) put("bearing_degrees", location.bearing.toDouble())
            put("captured_at", capturedAt)
            put("mode", mode)
            put("ride_id", rideId)
            put("uploaded", 0)
        }
        database.insertOrThrow("location_samples", null, values)
    }

    /**
     * Rows come oldest first. Calling markUploaded with the last sequence of a batch flags that
     * batch. The limit is bound as a string argument.
     */
    fun loadPending(): List<QueuedLocationSample> {
        // At most 25 rows per batch.
        val limit = 25
        readableDatabase.rawQuery(
            """
            SELECT sequence, latitude, longitude, accuracy_m, speed_mps,
                   bearing_degrees, captured_at, mode, ride_id
            FROM location_samples
            WHERE uploaded = 0
            ORDER BY sequence
            LIMIT ?
            """.trimIndent(),
            arrayOf(limit.toString()),
        ).use { cursor ->
            return buildList {
                // The column indexes follow the order of the SELECT list, and nullable columns are
                // checked with isNull before they are read.
                while (cursor.moveToNext()) {
                    add(
                        QueuedLocationSample(
                            sequence = cursor.getLong(0),
                            latitude = cursor.getDouble(1),
                            longitude = cursor.getDouble(2),
                            accuracyM = cursor.getDouble(3),
                            speedMps =
                                if (cursor.isNull(4)) null else cursor.getDouble(4),
                            bearingDegrees =
                                if (cursor.isNull(5)) null else cursor.getDouble(5),
                            capturedAt = cursor.getString(6),
                            mode = cursor.getString(7),
                            rideId = if (cursor.isNull(8)) null else cursor.getString(8),
                        ),
                    )
                }
            }
        }
    }

    /**
     * Returns the newest sample by sequence whether or not it was uploaded, or null when the table
     * is empty.
     */
    fun latestSample(): QueuedLocationSample? {
        readableDatabase.rawQuery(
            """
            SELECT sequence, latitude, longitude, accuracy_m, speed_mps,
                   bearing_degrees, captured_at, mode, ride_id
            FROM location_samples
            ORDER BY sequence DESC
            LIMIT 1
            """.trimIndent(),
            null,
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            return QueuedLocationSample(
                sequence = cursor.getLong(0),
                latitude = cursor.getDouble(1),
                longitude = cursor.getDouble(2),
                accuracyM = cursor.getDouble(3),
                speedMps =
                    if (cursor.isNull(4)) null else cursor.getDouble(4),
                bearingDegrees =
                    if (cursor.isNull(5)) null else cursor.getDouble(5),
                capturedAt = cursor.getString(6),
                mode = cursor.getString(7),
                rideId = if (cursor.isNull(8)) null else cursor.getString(8),
            )
        }
    }

    /**
     * This flags every unsent row up to and including sequence, not one row. For example, if 5, 6
     * and 7 are pending, markUploaded(6) flags 5 and 6 and leaves 7 pending.
     */
    fun markUploaded(sequence: Long) {
        // Instant.toString gives ISO-8601 UTC text, and pruneUploaded compares this text against
        // its boundary.
        val uploadedAt = Instant.now().toString()
        writableDatabase.update(
            "location_samples",
            ContentValues().apply {
                put("uploaded", 1)
                put("uploaded_at", uploadedAt)
            },
            "uploaded = 0 AND sequence <= ?",
            arrayOf(sequence.toString()),
        )
    }

    /**
     * COUNT(*) always returns one row, and the fallback to 0 only covers an empty cursor.
     */
    fun pendingCount(): Int =
        readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM location_samples WHERE uploaded = 0",
            null,
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }

    /**
     * Side files that do not exist are filtered out, so they count as zero bytes.
     */
    fun databaseSizeBytes(): Long =
        listOf(
            databaseFile,
            File(databaseFile.absolutePath + "-wal"),
            File(databaseFile.absolutePath + "-shm"),
        )
            .filter(File::isFile)
            .sumOf(File::length)

    /**
     * Borra SOLO puntos aún no enviados cuyo modo no está en [validModes].
     * Lo ya entregado se conserva.
     */
    fun deleteModesNotIn(validModes: Set<String>): Int {
        // An empty set would produce "NOT IN ()", so the method returns 0 without touching the
        // table.
        if (validModes.isEmpty()) return 0
        // One placeholder per mode, so {"a","b"} gives "?,?", bound in the set's iteration order.
        val placeholders = validModes.joinToString(",") { "?" }
        return writableDatabase.delete(
            "location_samples",
            "uploaded = 0 AND mode NOT IN ($placeholders)",
            validModes.toTypedArray(),
        )
    }

    /**
     * Purga los puntos ya enviados hace más de un día, como mucho una vez
     * cada seis horas. Nunca toca la cola pendiente.
     */
    fun pruneUploaded() {
        val prefs = appContext.getSharedPreferences("dorravex_queue_maintenance", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val last = prefs.getLong("last_prune_at_ms", -1L)
        // -1 means no prune has run yet. A run is skipped when under 21,600,000 ms (six hours)
        // have passed. The now >= last test makes a clock that moved backwards run the prune
        // instead of skipping it.
        if (last != -1L && now - last < 21_600_000L && now >= last) return

        // The boundary is now minus 86,400 s, as ISO-8601 text, and it is compared as a string
        // with uploaded_at.
        val boundary = java.time.Instant.ofEpochMilli(now)
            .minusSeconds(86_400L)
            .toString()
        writableDatabase.delete(
            "location_samples",
            "uploaded = 1 AND uploaded_at IS NOT NULL AND uploaded_at < ?",
            arrayOf(boundary),
        )
        // The time is stored only after the delete returns. apply() writes it asynchronously.
        prefs.edit().putLong("last_prune_at_ms", now).apply()
    }
}
