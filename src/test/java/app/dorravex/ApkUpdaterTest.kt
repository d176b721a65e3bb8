/*
 * Drives the update downloader end to end under Robolectric against a local HTTPS host. It covers
 * start checks, redirect and hash verification, resumed transfers, stall detection, cancel and
 * restart, the install-permission wait, the installer handoff, the completion toast and a retry
 * after a failure. Most tests start a download and then poll its status until it settles, because
 * the transfer runs off the test thread. State lives in the update preferences and on disk, and
 * tearDown cancels any download and releases any held connection so one test does not leak into
 * the next.
 */
package app.dorravex

import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pe.dorravex.app.MainActivity
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class ApkUpdaterTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The updater's own preferences file, read and edited directly to set up states the tests
     * cannot reach any other way.
     */
    private val prefs = app.getSharedPreferences("dorravex_update_flow_v2", Context.MODE_PRIVATE)
    private val host = ReleaseHost()
    private val url = "${host.base}/x.apk"
    /**
     * A fixed seed gives the same 200_000 bytes on every run; sha is their uppercase hex SHA-256.
     */
    private val apk = Random(7).nextBytes(200_000)
    private val sha = sha256(apk)
    private val downloaded get() = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "x.apk")

    @Before
    fun setUp() {
        host.files["/x.apk"] = apk
        // Install permission is granted by default; the permission test revokes it.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }

    @After
    fun tearDown() {
        ApkUpdater.cancelDownload()
        // Opens any held connection so the server thread can finish before the socket closes.
        host.release.countDown()
        host.close()
    }

    @Test
    fun aRequestWithAnEmptyFileNameOrAnotherHostIsRefused() {
        assertThrows(IllegalArgumentException::class.java) { ApkUpdater.startDownload(app, url, "", sha) }
        assertThrows(IllegalArgumentException::class.java) {
            ApkUpdater.startDownload(app, "https://example.com/x.apk", "x.apk", sha)
        }
        // Refused requests leave the updater idle and never reach the host.
        assertEquals("idle", ApkUpdater.getStatus(app)["state"])
        assertTrue(host.requests.isEmpty())
    }

    @Test
    fun aDownloadFollowsItsRedirectAndIsReadyToInstallOnceItsHashMatches() {
        host.redirects["/latest.apk"] = "/x.apk"
        // The lowercase hash still matches the uppercase one computed here.
        ApkUpdater.startDownload(app, "${host.base}/latest.apk", "x.apk", sha.lowercase())

        val status = awaitEnd()
        assertEquals(
            mapOf(
                "state" to "ready_to_install", "progress" to 100, "downloadedBytes" to 200_000L,
                "totalBytes" to 200_000L, "downloadId" to -1L, "fileName" to "x.apk", "canInstall" to true,
                "permissionRequired" to false, "error" to "",
            ),
            status,
        )
        assertEquals(listOf("/latest.apk", "/x.apk"), host.requests)
        assertArrayEquals(apk, downloaded.readBytes())
    }

    @Test
    fun aDownloadWithAnotherHashFailsVerification() {
        ApkUpdater.startDownload(app, url, "x.apk", sha256(apk.copyOf(10)))

        val status = awaitEnd()
        assertEquals("failed", status["state"])
        assertEquals("La descarga no pasó la verificación de seguridad. Toca «Reintentar descarga».", status["error"])
        // No file is left at the download path after a failed check.
        assertFalse(downloaded.exists())
    }

    @Test
    fun anInterruptedTransferIsRetriedFromWhereItStopped() {
        // The first body stops at 70_000 bytes. Because the release latch is already open, its
        // connection closes at once, so the updater has to resume.
        host.cutAt = 70_000
        ApkUpdater.startDownload(app, url, "x.apk", sha)

        assertEquals("ready_to_install", awaitEnd()["state"])
        // The retry asks only for the missing bytes, from 70_000 on.
        assertEquals(listOf("/x.apk", "/x.apk bytes=70000-"), host.requests)
        assertArrayEquals(apk, downloaded.readBytes())
    }

    @Test
    fun statusShowsProgressAndFailsADownloadWithoutBytesFor90Seconds() {
        // The body stops at 50_000 of 200_000 bytes and the connection stays open, so progress
        // holds at 25 percent.
        hold(50_000)
        ApkUpdater.startDownload(app, url, "x.apk", sha)

        val held = await { it["downloadedBytes"] == 50_000L }
        assertEquals(listOf("downloading", 25, 200_000L), listOf(held["state"], held["progress"], held["totalBytes"]))
        // The worker waits on the held connection; its last byte now dates from 90 s ago.
        prefs.edit().putLong("last_progress_at", System.currentTimeMillis() - 90_000).commit()
        val stalled = ApkUpdater.getStatus(app)
        assertEquals("failed", stalled["state"])
        assertEquals("La descarga no avanzó durante 90 segundos. Toca «Reintentar descarga».", stalled["error"])
    }

    @Test
    fun aCancelledDownloadStopsAndTheSameFileStartsAgainFromItsPart() {
        hold(50_000)
        ApkUpdater.startDownload(app, url, "x.apk", sha)
        await { it["downloadedBytes"] == 50_000L }

        // Cancelling keeps the partial file, so a new request for the same file resumes from
        // 50_000.
        ApkUpdater.cancelDownload()
        assertEquals("pending", ApkUpdater.startDownload(app, url, "x.apk", sha)["state"])
        // Lets the old held connection close; the cancelled worker must not act on its end.
        host.release.countDown()
        assertEquals("ready_to_install", awaitEnd()["state"])
        // The cancelled worker neither retried nor finished: one request each.
        assertEquals(listOf("/x.apk", "/x.apk bytes=50000-"), host.requests)
    }

    @Test
    fun withoutInstallPermissionTheRequestWaitsForItAndResumeStartsIt() {
        // Revoked before the activity starts, so the request has to go to settings first.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()

        assertEquals(true, ApkUpdater.startDownload(main.get(), url, "x.apk", sha)["permissionRequired"])
        val settings = shadowOf(main.get()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:pe.dorravex.app", settings.dataString)
        // A resume while permission is still missing leaves the request waiting.
        main.pause().resume()
        assertEquals("permission_required", prefs.getString("update_state", ""))

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        main.pause().resume()
        assertEquals("ready_to_install", awaitEnd()["state"])
    }

    @Test
    fun resumeMarksADownloadThatNoWorkerRunsAsInterrupted() {
        // Sets up a download that claims to be running while no worker runs in this process.
        prefs.edit().putString("download_url", url).putString("file_name", "x.apk").putString("expected_sha", sha)
            .putString("update_state", "downloading").commit()

        // Creating the activity runs the resume check.
        Robolectric.buildActivity(MainActivity::class.java).setup()

        val status = ApkUpdater.getStatus(app)
        assertEquals("failed", status["state"])
        assertEquals("La descarga se interrumpió. Toca «Reintentar descarga» para continuarla.", status["error"])
    }

    @Test
    fun installOpensTheInstallerOnTheUpdateFileAndTheUpdatedAppDropsIt() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = main.get()
        assertEquals(
            "La actualización todavía no está lista para instalar.",
            assertThrows(IllegalArgumentException::class.java) { ApkUpdater.startInstall(activity) }.message,
        )
        ApkUpdater.startDownload(activity, url, "x.apk", sha)
        awaitEnd()
        // The file is ready, but no activity handles the install intent yet.
        assertEquals(
            "Android no encontró el instalador de aplicaciones.",
            assertThrows(IllegalArgumentException::class.java) { ApkUpdater.startInstall(activity) }.message,
        )
        // Registers an installer that accepts package archives from a content Uri, so startInstall
        // finds one.
        val installer = ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(installer)
            addIntentFilterForActivity(
                installer,
                IntentFilter(Intent.ACTION_VIEW).apply {
                    addCategory(Intent.CATEGORY_DEFAULT)
                    addDataScheme("content")
                    addDataType("application/vnd.android.package-archive")
                },
            )
        }

        assertEquals("installer_opened", ApkUpdater.startInstall(activity)["state"])
        val intent = shadowOf(activity).nextStartedActivity
        // The file is shared through the app's FileProvider path rather than a file Uri, and the
        // installer is granted read permission on it.
        assertEquals(Uri.parse("content://pe.dorravex.app.update-files/update_downloads/x.apk"), intent.data)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // The installer replaced the app: the next resume drops the update's state and file.
        main.pause()
        // A last update time later than the download's start is how the resume check tells that
        // the update was installed.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).lastUpdateTime =
            prefs.getLong("started_at", 0L) + 1
        main.resume()
        assertEquals("idle", ApkUpdater.getStatus(app)["state"])
        assertFalse(downloaded.exists())
    }

    @Test
    fun theFinishedDownloadToastsItsReadyUpdateAndAnotherDownloadsCompletionIsIgnored() {
        ApkUpdater.startDownload(app, url, "x.apk", sha)
        awaitEnd()

        assertEquals("Actualización lista. Regresa a Dorravex para instalarla.", awaitToast())
        ShadowToast.reset()
        // A completion broadcast for some other download id posts no toast.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 42L))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun retryAfterAFailedDownloadOfTheSameFileStartsANewDownload() {
        // Ten bytes fail the hash, so the first download ends failed.
        host.files["/x.apk"] = apk.copyOf(10)
        ApkUpdater.startDownload(app, url, "x.apk", sha)
        assertEquals("failed", awaitEnd()["state"])
        // The worker marks the download failed just before it releases its key.
        repeat(800) { if (ApkUpdater.activeDownloadKey != null) Thread.sleep(25) }

        // Swapped in only after the polling above, which waits up to about 20 s for the old
        // worker's key to clear. A start before that would find the old key still set.
        host.files["/x.apk"] = apk
        ApkUpdater.startDownload(app, url, "x.apk", sha)
        assertEquals("ready_to_install", awaitEnd()["state"])
    }

    /**
     * Makes the next body stop at [at] bytes and keep its connection open until release is counted
     * down.
     */
    private fun hold(at: Int) {
        host.cutAt = at
        host.release = CountDownLatch(1)
    }

    /**
     * Idles the main looper between checks so posted toasts appear; returns null after about 20 s
     * without one.
     */
    private fun awaitToast(): String? {
        repeat(800) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast()?.let { return it }
            Thread.sleep(25)
        }
        return null
    }

    private fun awaitEnd() = await { it["state"] == "ready_to_install" || it["state"] == "failed" }

    /**
     * Polls status every 25 ms for up to 800 tries, about 20 s, and fails the test with the last
     * status it saw.
     */
    private fun await(done: (Map<String, Any?>) -> Boolean): Map<String, Any?> {
        repeat(800) {
            val status = ApkUpdater.getStatus(app)
            if (done(status)) return status
            Thread.sleep(25)
        }
        error("gave up at ${ApkUpdater.getStatus(app)}")
    }

    /**
     * Uppercase hex, two digits per byte.
     */
    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02X".format(it) }
}
