/*
 * Downloads an update APK over HTTPS into the app's external downloads directory, checks its
 * SHA-256 and opens the system package installer. All progress and state live in one private
 * SharedPreferences file, so status survives process restarts. startDownload validates and records
 * a request, then queues a job on a single-thread executor. downloadWithRetry drives downloadFile,
 * which writes a ".part" file using Range resumption and redirects it follows itself, and then
 * finalizeDownload, which renames the file and checks its hash. A generation counter ties each job
 * to its request: cancelDownload bumps it and every loop re-checks it, while getStatus and
 * startInstall read the stored state back.
 */
package app.dorravex

import android.app.DownloadManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import app.common.ContentRangeParser
import pe.dorravex.app.DorravexUpdateProgressReceiver
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

object ApkUpdater {
    /**
     * Every key used below lives in this one prefs file, so clearing it returns the whole flow to
     * idle.
     */
    private const val PREFS = "dorravex_update_flow_v2"
    private const val BUFFER_SIZE = 65536
    private const val MAX_REDIRECTS = 5
    /**
     * Both checkStall and getStatus use this limit; it matches the 90 seconds named in the
     * user-facing stall messages.
     */
    private const val STALL_TIMEOUT_MS = 90_000L
    /**
     * Checked on the requested URL and again on every redirect target, so a redirect cannot lead
     * outside this set.
     */
    private val allowedHosts = setOf("releases-host.example", "releases.example")
    /**
     * A job keeps the value it was started with and treats any later change as cancellation.
     */
    @JvmField
    val downloadGeneration = AtomicLong(0)

    /**
     * With one thread, a newly queued job starts only after the previous one returns, which a
     * stale job does at its next generation check.
     */
    private val downloadExecutor = Executors.newSingleThreadExecutor(DorravexThreadFactory(4))

    /**
     * Key of the most recently started job; startDownload uses it to avoid queuing a duplicate.
     * cancelDownload resets it to null.
     */
    @JvmField
    @Volatile
    var activeDownloadKey: String? = null

    fun startDownload(
        context: Context,
        downloadUrl: String,
        fileName: String,
        expectedSha: String,
    ): Map<String, Any?> {
        // The whole decision runs under the object lock shared with cancelDownload, getStatus and
        // startInstall, so state checks and generation bumps do not interleave.
        synchronized(this) {
            validateRequest(downloadUrl, fileName, expectedSha)
            val appContext = context.applicationContext
            // Uppercased because computeSha256 emits uppercase hex and hashes are compared as
            // plain strings.
            val normalizedSha = expectedSha.uppercase(Locale.ROOT)
            val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // The key is unique to the exact URL, file name and hash.
            val key = "$downloadUrl\n$fileName\n$normalizedSha"
            val sameTarget =
                prefs.getString("download_url", "") == downloadUrl &&
                    prefs.getString("file_name", "") == fileName &&
                    prefs.getString("expected_sha", "") == normalizedSha
            // Without install permission, the job is stopped and the request is saved as
            // permission_required so it can be retried after settings. Files of a different target
            // are removed first.
            if (needsInstallPermission(appContext)) {
                cancelDownload()
                if (!sameTarget) {
                    clearDownloadFiles(appContext, prefs)
                    prefs.edit().clear().apply()
                }
                saveRequest(prefs, downloadUrl, fileName, normalizedSha, "permission_required")
                openUnknownSourcesSettings(context)
                return getStatus(appContext)
            }

            val destination = getDownloadFile(appContext, fileName)
            // A finished file for the same target that still matches the hash skips the network
            // entirely.
            if (sameTarget && destination.isFile && computeSha256(destination) == normalizedSha) {
                prefs.edit()
                    .putString("update_state", "ready_to_install")
                    .putString("update_error", "")
                    .apply()
                return getStatus(appContext)
            }

            // The same request is already running: starting again would bump the generation and
            // abandon the running job, so only status is returned.
            if (sameTarget && activeDownloadKey == key) {
                return getStatus(appContext)
            }

            // For a new target, the old job stops, its files are deleted and prefs are wiped, so
            // saveRequest then records a fresh started_at.
            if (!sameTarget) {
                cancelDownload()
                clearDownloadFiles(appContext, prefs)
                prefs.edit().clear().apply()
            }
            // Only the final file is removed; for the same target the .part file stays, and
            // downloadFile resumes from its length.
            if (destination.exists()) destination.delete()
            saveRequest(prefs, downloadUrl, fileName, normalizedSha, "pending")

            synchronized(this) {
                // Incrementing here also makes any earlier job still running stale.
                val generation = downloadGeneration.incrementAndGet()
                activeDownloadKey = key
                // The broadcast task queued next runs only after this job has returned, because
                // the executor has a single thread.
                downloadExecutor.execute(FlushOrDownloadRunnable(appContext, downloadUrl, fileName, normalizedSha, generation))
                // Once the job ends, the app's receiver hears it without a download id, as none is stored.
                downloadExecutor.execute {
                    appContext.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setClass(appContext, DorravexUpdateProgressReceiver::class.java))
                }
            }
            return getStatus(appContext)
        }
    }

    /**
     * Nothing is interrupted and no files are touched. A running job stops at its next
     * isCurrentDownload check or after its current blocking read returns.
     */
    @Synchronized
    fun cancelDownload() {
        downloadGeneration.incrementAndGet()
        activeDownloadKey = null
    }

    /**
     * When the installer was opened and the package's lastUpdateTime is later than started_at, the
     * update is taken as installed and everything is cleared. For example, started_at 1_000 and
     * lastUpdateTime 5_000 triggers the reset. A missing started_at (Long.MAX_VALUE) or a failed
     * lookup (0) never does.
     */
    fun resetIfUpdated(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getString("update_state", "") != "installer_opened") return
        val startedAt = prefs.getLong("started_at", Long.MAX_VALUE)
        val lastUpdatedAt = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
        }.getOrDefault(0L)
        if (lastUpdatedAt > startedAt) {
            cancelDownload()
            clearDownloadFiles(context, prefs)
            prefs.edit().clear().apply()
        }
    }

    /**
     * This is not read-only: it can write a failed state, and it can cancel a stalled job.
     */
    @Synchronized
    fun getStatus(context: Context): Map<String, Any?> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val fileName = prefs.getString("file_name", "") ?: ""
        val expectedSha = prefs.getString("expected_sha", "") ?: ""
        var state = prefs.getString("update_state", "idle").orEmpty().ifBlank { "idle" }
        if (fileName.isBlank() || expectedSha.isBlank()) return buildStatus("idle")
        // Permission is checked live on every call and overrides whatever state is stored.
        if (needsInstallPermission(context)) {
            return buildStatus("permission_required", fileName = fileName)
        }
        val destination = getDownloadFile(context, fileName)
        // The ready and installer_opened states are reported only while the final file exists;
        // otherwise the state becomes failed and the part-file numbers below are used.
        if (state == "ready_to_install" || state == "installer_opened") {
            if (destination.isFile) {
                return buildStatus(
                    state,
                    progress = 100,
                    downloadedBytes = destination.length(),
                    totalBytes = destination.length(),
                    fileName = fileName,
                    canInstall = true,
                )
            }
            setFailed(prefs, "El archivo descargado ya no está disponible. Descárgalo nuevamente.")
            state = "failed"
        }
        val partFile = getPartFile(context, fileName)
        val currentBytes = partFile.length().coerceAtLeast(0L)
        // The stored count, but never less than the part file's actual length.
        val savedBytes = prefs.getLong("last_downloaded_bytes", currentBytes)
            .coerceAtLeast(currentBytes)
        val savedTotal = prefs.getLong("total_bytes", 0L).coerceAtLeast(0L)
        // For example, 30_000_000 of 120_000_000 bytes gives 25. An unknown total (0) always gives
        // 0.
        val progress = if (savedTotal > 0) {
            ((savedBytes * 100) / savedTotal).toInt().coerceIn(0, 100)
        } else 0
        // Stalls are also detected here because a job blocked inside a read cannot reach
        // checkStall. A clock that moved backwards (now < lastProgress) never counts as a stall.
        if (state in setOf("pending", "downloading", "paused")) {
            val lastProgress = prefs.getLong("last_progress_at", 0L)
            val now = System.currentTimeMillis()
            if (lastProgress > 0L &&
                now >= lastProgress &&
                now - lastProgress >= STALL_TIMEOUT_MS
            ) {
                cancelDownload()
                setFailed(prefs, "La descarga no avanzó durante 90 segundos. Toca «Reintentar descarga».")
                state = "failed"
            }
        }
        return buildStatus(
            state,
            progress = progress,
            downloadedBytes = savedBytes,
            totalBytes = savedTotal,
            fileName = fileName,
            error = prefs.getString("update_error", "") ?: "",
        )
    }

    /**
     * Throws IllegalArgumentException when the update is not ready, the file is gone or no
     * installer resolves; the caller must handle these.
     */
    @Synchronized
    fun startInstall(activity: AppCompatActivity): Map<String, Any?> {
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (needsInstallPermission(activity)) {
            prefs.edit().putString("update_state", "permission_required").apply()
            openUnknownSourcesSettings(activity)
            return getStatus(activity)
        }
        val status = getStatus(activity)
        if (status["state"] != "ready_to_install" && status["state"] != "installer_opened") {
            throw IllegalArgumentException("La actualización todavía no está lista para instalar.")
        }
        val fileName = prefs.getString("file_name", "") ?: ""
        val file = getDownloadFile(activity, fileName)
        if (!file.isFile) throw IllegalArgumentException("El archivo descargado ya no está disponible.")
        // FileProvider looks up a provider declared with this authority and throws if the file is
        // outside that provider's configured paths.
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.update-files",
            file,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Putting the URI in clipData as well lets FLAG_GRANT_READ_URI_PERMISSION reach the
            // installer through ClipData as well as the data field.
            clipData = ClipData.newRawUri("Actualización de la aplicación", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        if (intent.resolveActivity(activity.packageManager) == null) {
            throw IllegalArgumentException(
                "Android no encontró el instalador de aplicaciones.",
            )
        }
        // The state is saved before launching so resetIfUpdated can recognise a completed install
        // on a later start.
        prefs.edit()
            .putString("update_state", "installer_opened")
            .putString("update_error", "")
            .apply()
        activity.startActivity(intent)
        return buildStatus(
            "installer_opened",
            progress = 100,
            downloadedBytes = file.length(),
            totalBytes = file.length(),
            fileName = fileName,
            canInstall = true,
        )
    }

    /**
     * IOExceptions are retried up to 3 times, waiting min(4000, 1000 shl (retries-1)) ms: 1000,
     * 2000, then 4000. Stalls, DownloadException and any other exception fail at once, each with
     * its own message.
     */
    @JvmStatic
    fun downloadWithRetry(
        context: Context,
        downloadUrl: String,
        fileName: String,
        expectedSha: String,
        generation: Long,
    ) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var retries = 0
        while (isCurrentDownload(generation)) {
            try {
                downloadFile(context, prefs, downloadUrl, fileName, generation)
                // downloadFile also returns normally when its loop ends because the job went
                // stale, so finalizing must be skipped in that case.
                if (!isCurrentDownload(generation)) return
                finalizeDownload(context, prefs, fileName, expectedSha)
                return
            } catch (_: StallException) {
                setFailed(
                    prefs,
                    "La descarga no avanzó durante 90 segundos. Toca «Reintentar descarga».",
                )
                return
            } catch (exception: DownloadException) {
                setFailed(
                    prefs,
                    exception.message ?: "No pudimos completar la descarga. Toca «Reintentar descarga».",
                )
                return
            } catch (_: IOException) {
                // A stale job's IOException, such as "cancelled", is dropped without writing
                // failed, so a newer job's state is not overwritten.
                if (!isCurrentDownload(generation)) return
                if (retries < 3) {
                    retries += 1
                    prefs.edit()
                        .putString("update_state", "paused")
                        .putString(
                            "update_error",
                            "La conexión se interrumpió. Reintentando descarga…",
                        )
                        .apply()
                    try {
                        Thread.sleep(minOf(4_000L, 1_000L shl (retries - 1)))
                    } catch (_: InterruptedException) {
                        Thread.currentThread().interrupt()
                        return
                    }
                    // Only the current job may move the state back to pending.
                    if (isCurrentDownload(generation)) {
                        prefs.edit()
                            .putString("update_state", "pending")
                            .putString("update_error", "")
                            .apply()
                    }
                    // Re-entering downloadFile resumes from the part file's current length.
                    continue
                }
                setFailed(
                    prefs,
                    "No pudimos completar la descarga. " +
                        "Revisa tu conexión y toca «Reintentar descarga».",
                )
                return
            } catch (_: Exception) {
                setFailed(
                    prefs,
                    "No pudimos guardar la descarga. Revisa el espacio disponible y vuelve a intentarlo.",
                )
                return
            }
        }
    }

    /**
     * The labelled outer loop restarts a request after a 416 truncation; the inner loop follows up
     * to MAX_REDIRECTS redirects. The method returns once the body is fully written or the parser
     * reports the file already complete.
     */
    private fun downloadFile(
        context: Context,
        prefs: SharedPreferences,
        downloadUrl: String,
        fileName: String,
        generation: Long,
    ) {
        val partFile = getPartFile(context, fileName)
        partFile.parentFile?.mkdirs()
        var refreshedAfter416 = false

        download@ while (isCurrentDownload(generation)) {
            val resumeFrom = partFile.length().coerceAtLeast(0L)
            // saveProgress only moves last_progress_at when bytes change, so repeated attempts
            // that gain nothing still reach the stall limit.
            checkStall(prefs, resumeFrom)
            val rangeHeader = if (resumeFrom > 0L) "bytes=$resumeFrom-" else null
            var currentUrl = downloadUrl
            var redirectCount = 0
            // A 3xx seen when redirectCount already equals MAX_REDIRECTS throws, so at most 5
            // redirects are followed.
            while (redirectCount <= MAX_REDIRECTS) {
                val parsed = Uri.parse(currentUrl)
                // Every hop, including each redirect target, must be https on an allowed host.
                require(
                    parsed.scheme == "https" &&
                        parsed.host in allowedHosts,
                )

                val connection =
                    (URL(currentUrl).openConnection() as HttpURLConnection).apply {
                        // Redirects are followed by hand so each Location passes the host check
                        // above.
                        instanceFollowRedirects = false
                        connectTimeout = 20_000
                        readTimeout = 20_000
                        requestMethod = "GET"
                        // Identity encoding keeps byte counts and Range offsets in terms of the
                        // raw file bytes.
                        setRequestProperty("Accept-Encoding", "identity")
                        if (rangeHeader != null) {
                            setRequestProperty("Range", rangeHeader)
                        }
                    }
                val statusCode = connection.responseCode
                if (statusCode in 300..399) {
                    val location = connection.getHeaderField("Location")
                    connection.disconnect()
                    if (location.isNullOrBlank() ||
                        redirectCount == MAX_REDIRECTS
                    ) {
                        throw IOException("invalid redirect")
                    }
                    // A relative Location is resolved against the URL that returned it.
                    currentUrl = URL(URL(currentUrl), location).toString()
                    redirectCount += 1
                    continue
                }
                try {
                    val contentRange = connection.getHeaderField("Content-Range")
                    // ContentRangeParser turns the status, the header and the resume offset into a
                    // plan: whether the file is already complete, where to start writing and
                    // whether to append.
                    if (statusCode == 200 || statusCode == 206 || statusCode == 416) {
                        val plan = ContentRangeParser.parseContentRange(contentRange, resumeFrom, statusCode)
                        // The requested range was rejected: restart once from an empty part file.
                        if (statusCode == 416 && !plan.alreadyComplete) {
                            if (refreshedAfter416) {
                                throw DownloadException(
                                    "No pudimos reanudar la descarga. Toca «Reintentar descarga».",
                                )
                            }
                            // The part file is emptied so the next pass sends no Range header. A
                            // second 416 in one call fails instead of looping.
                            RandomAccessFile(partFile, "rw").use { it.setLength(0L) }
                            refreshedAfter416 = true
                            continue@download
                        }
                        if (plan.alreadyComplete) return
                        var offset = plan.startingOffset
                        // Computed before writing so saveProgress can store a total alongside each
                        // count.
                        val totalBytes = parseTotalLength(connection, contentRange, offset)
                        RandomAccessFile(partFile, "rw").use { output ->
                            if (!plan.append) {
                                output.setLength(0L)
                            }
                            output.seek(offset)
                            saveProgress(prefs, offset, totalBytes)
                            connection.inputStream.use { input ->
                                val buffer = ByteArray(BUFFER_SIZE)
                                while (isCurrentDownload(generation)) {
                                    checkStall(prefs, offset)
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    // Zero-length reads are skipped so empty chunks do not refresh
                                    // progress.
                                    if (read != 0) {
                                        output.write(buffer, 0, read)
                                        offset += read
                                        saveProgress(prefs, offset, totalBytes)
                                    }
                                }
                            }
                            // A cancellation during reading surfaces as an IOException, which
                            // downloadWithRetry drops because the generation has changed.
                            if (!isCurrentDownload(generation)) throw IOException("cancelled")
                            // A short body with a known total is retried, and the retry resumes
                            // from the bytes already written.
                            if (totalBytes > 0L && offset != totalBytes) {
                                throw IOException("incomplete response")
                            }
                        }
                        return
                    }
                    // Timeouts, rate limits and server errors are retried through IOException; any
                    // other status fails through DownloadException.
                    if (statusCode == 408 || statusCode == 429 || statusCode in 500..599) {
                        throw IOException("HTTP $statusCode")
                    }
                    throw DownloadException(
                        "No pudimos descargar la actualización. Toca «Reintentar descarga».",
                    )
                } finally {
                    connection.disconnect()
                }
            }
            throw IOException("too many redirects")
        }
    }

    /**
     * Throws only when the byte count equals the stored one and at least 90 s have passed since
     * last_progress_at. For example, last_progress_at 1_000_000 and now 1_090_000 throws. Missing
     * keys default to the current values, so a fresh state never throws.
     */
    private fun checkStall(
        prefs: SharedPreferences,
        currentBytes: Long,
    ) {
        val savedBytes = prefs.getLong("last_downloaded_bytes", currentBytes)
        val lastProgress = prefs.getLong("last_progress_at", System.currentTimeMillis())
        val now = System.currentTimeMillis()
        if (currentBytes == savedBytes &&
            lastProgress > 0L &&
            now >= lastProgress &&
            now - lastProgress >= STALL_TIMEOUT_MS
        ) {
            throw StallException()
        }
    }

    private fun isCurrentDownload(generation: Long): Boolean =
        downloadGeneration.get() == generation

    /**
     * An existing started_at is kept so re-saving the same request does not move it.
     * last_progress_at is reset so the stall clock restarts.
     */
    private fun saveRequest(
        prefs: SharedPreferences,
        downloadUrl: String,
        fileName: String,
        expectedSha: String,
        state: String,
    ) {
        val now = System.currentTimeMillis()
        val startedAt = prefs.getLong("started_at", 0L).takeIf { it > 0L } ?: now
        prefs.edit()
            .putString("download_url", downloadUrl)
            .putString("file_name", fileName)
            .putString("expected_sha", expectedSha)
            .putString("update_state", state)
            .putString("update_error", "")
            .putLong("started_at", startedAt)
            .putLong("last_progress_at", now)
            .apply()
    }

    /**
     * IOExceptions from the delete or rename go back into downloadWithRetry's retry branch. A hash
     * mismatch deletes the file and fails without any retry.
     */
    private fun finalizeDownload(
        context: Context,
        prefs: SharedPreferences,
        fileName: String,
        expectedSha: String,
    ) {
        prefs.edit()
            .putString("update_state", "verifying")
            .putString("update_error", "")
            .apply()
        val partFile = getPartFile(context, fileName)
        val destination = getDownloadFile(context, fileName)
        if (destination.exists() && !destination.delete()) {
            throw IOException("could not replace destination")
        }
        if (!partFile.renameTo(destination)) {
            throw IOException("could not finalize download")
        }
        if (!destination.isFile || computeSha256(destination) != expectedSha) {
            destination.delete()
            setFailed(
                prefs,
                "La descarga no pasó la verificación de seguridad. Toca «Reintentar descarga».",
            )
            return
        }
        prefs.edit()
            .putString("update_state", "ready_to_install")
            .putString("update_error", "")
            .putLong("last_downloaded_bytes", destination.length())
            .putLong("total_bytes", destination.length())
            .apply()
    }

    /**
     * last_progress_at advances only when the byte count changes; this is what checkStall and
     * getStatus measure. apply() writes asynchronously on every chunk.
     */
    private fun saveProgress(
        prefs: SharedPreferences,
        downloadedBytes: Long,
        totalBytes: Long,
    ) {
        val previousBytes = prefs.getLong("last_downloaded_bytes", -1L)
        val editor = prefs.edit()
            .putString("update_state", "downloading")
            .putString("update_error", "")
            .putLong("last_downloaded_bytes", downloadedBytes)
            .putLong("total_bytes", totalBytes.coerceAtLeast(0L))
        if (downloadedBytes != previousBytes) {
            editor.putLong("last_progress_at", System.currentTimeMillis())
        }
        editor.apply()
    }

    /**
     * The request keys and byte counts are left in place, so getStatus still shows the last
     * progress and a later startDownload for the same target resumes from the part file.
     */
    fun setFailed(prefs: SharedPreferences, message: String) {
        prefs.edit()
            .putString("update_state", "failed")
            .putString("update_error", message)
            .apply()
    }

    /**
     * downloadId is always -1 because this flow stores no download id.
     */
    private fun buildStatus(
        state: String,
        progress: Int = 0,
        downloadedBytes: Long = 0L,
        totalBytes: Long = 0L,
        fileName: String = "",
        canInstall: Boolean = false,
        error: String = "",
    ): Map<String, Any?> = mapOf(
        "state" to state,
        "progress" to progress,
        "downloadedBytes" to downloadedBytes,
        "totalBytes" to totalBytes,
        "downloadId" to -1L,
        "fileName" to fileName,
        "canInstall" to canInstall,
        "permissionRequired" to (state == "permission_required"),
        "error" to error,
    )

    /**
     * Runs before any state changes and throws IllegalArgumentException through require. The file
     * name pattern allows no path separators, which keeps the file inside the downloads directory.
     * The hash must be exactly 64 hex digits.
     */
    private fun validateRequest(
        downloadUrl: String,
        fileName: String,
        expectedSha: String,
    ) {
        val parsed = Uri.parse(downloadUrl)
        require(
            parsed.scheme == "https" &&
                parsed.host in allowedHosts,
        )
        require(fileName.matches(Regex("^[A-Za-z0-9._-]+\\.apk$")))
        require(expectedSha.matches(Regex("^[A-Fa-f0-9]{64}$")))
    }

    /**
     * For example, "bytes 100-199/1000" gives 1000. Without a usable Content-Range, Content-Length
     * 900 at offset 100 also gives 1000. An unknown length gives 0, which turns off the
     * completeness check and shows progress 0.
     */
    private fun parseTotalLength(
        connection: HttpURLConnection,
        contentRange: String?,
        offset: Long,
    ): Long = contentRange
        ?.trim()
        ?.let { Regex("^bytes \\d+-\\d+/(\\d+)$", RegexOption.IGNORE_CASE).matchEntire(it) }
        ?.groupValues
        ?.get(1)
        ?.toLongOrNull()
        ?: connection.contentLengthLong
            .takeIf { it >= 0L }
            ?.plus(offset)
        ?: 0L

    /**
     * Before Android O there is no per-app install permission, so this returns false. A failed
     * query counts as permission still needed.
     */
    fun needsInstallPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !runCatching { context.packageManager.canRequestPackageInstalls() }
                .getOrDefault(false)

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the call work when the context is not an Activity.
     */
    private fun openUnknownSourcesSettings(context: Context) {
        context.startActivity(
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /**
     * Uppercase hex, matching the normalized expected hash. The loop ends when read returns -1 at
     * end of stream.
     */
    private fun computeSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(BUFFER_SIZE)
            var read = input.read(buffer)
            while (read > 0) {
                digest.update(buffer, 0, read)
                read = input.read(buffer)
            }
        }
        return digest.digest().joinToString(separator = "", transform = { "%02X".format(it) })
    }

    /**
     * The file name comes from prefs, so callers must run this before clearing prefs, as every
     * caller here does.
     */
    private fun clearDownloadFiles(context: Context, prefs: SharedPreferences) {
        val fileName = prefs.getString("file_name", "")
            .orEmpty()
            .takeIf(String::isNotBlank) ?: return
        runCatching { getDownloadFile(context, fileName).delete() }
        runCatching { getPartFile(context, fileName).delete() }
    }

    /**
     * requireNotNull throws when the external files directory is unavailable.
     */
    private fun getDownloadFile(context: Context, fileName: String): File = File(
        requireNotNull(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)),
        fileName,
    )

    /**
     * The part file sits beside the final file, so finalizeDownload's renameTo stays within one
     * directory.
     */
    private fun getPartFile(context: Context, fileName: String): File =
        File("${getDownloadFile(context, fileName).path}.part")
}
