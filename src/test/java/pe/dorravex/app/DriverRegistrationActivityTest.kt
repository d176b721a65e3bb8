/*
 * Opens the driver registration screen under Robolectric with a WebView shadow that records every
 * script the activity evaluates, then plays the page's side. It posts bridge messages, answers
 * file choosers and activity results, and reads back the scripts, results, dialogs and stored
 * files the activity produces. Uploads are written under a temporary directory named by a system
 * property, so `stored` can compare bytes. Uploads and text recognition finish asynchronously, so
 * `waitFor` idles the main looper until a recorded script shows the outcome. The script list is
 * static and shared by every activity, so `setUp` clears it before each test.
 */
package pe.dorravex.app

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.content.FileProvider
import androidx.webkit.WebViewCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthProvider
import com.google.mlkit.vision.text.TextRecognizer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Plays the registration page: it keeps every script that the app runs in it. */
@Implements(WebView::class)
class PageWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // The script is recorded before it runs normally, so the list keeps the order in which the
        // activity ran scripts and `last()` is the newest.
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    companion object {
        /**
         * Static so tests can read it without the shadow instance; a copy-on-write list lets a
         * test iterate it with `any` while scripts are still being added.
         */
        val scripts = CopyOnWriteArrayList<String>()
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PageWebView::class])
class DriverRegistrationActivityTest {
    /**
     * The portal page the screen must load. In these tests its origin is the one allowed to post
     * bridge messages and to receive the bootstrap script.
     */
    private val portal = "https://driver-portal.example/conductor.html"
    /**
     * Each test instance gets a fresh directory named by nanoTime, so files stored in one test
     * never satisfy another test's `stored` lookup.
     */
    private val storage = File(System.getProperty("java.io.tmpdir"), "registration-test-storage-${System.nanoTime()}")
    private val scripts = PageWebView.scripts

    @Before
    fun setUp() {
        scripts.clear()
        // Constructed only for what its constructor prepares in the app; the instance itself is
        // not kept.
        TrackingFixture()
        // Sends uploads to the temporary directory, which `tearDown` deletes.
        System.setProperty("firebase.storage.dir", storage.path)
    }

    @After
    fun tearDown() {
        // Clears the denial set by the refusal test so it cannot reach later tests run in the same
        // JVM.
        System.clearProperty("firebase.storage.denied")
        storage.deleteRecursively()
    }

    private fun open(token: String = "reg-token"): DriverRegistrationActivity {
        // The intent carries the token, the portal address and an App Check token that expires
        // 600,000 ms (10 minutes) from now.
        val intent = Intent(Intent.ACTION_VIEW).setClassName("pe.dorravex.app", DriverRegistrationActivity::class.java.name)
            .putExtra("pe.dorravex.app.REGISTRATION_TOKEN", token).putExtra("pe.dorravex.app.REGISTRATION_URL", portal)
            .putExtra("pe.dorravex.app.APP_CHECK_TOKEN", "ac-token")
            .putExtra("pe.dorravex.app.APP_CHECK_EXPIRE_TIME", System.currentTimeMillis() + 600_000L)
        return Robolectric.buildActivity(DriverRegistrationActivity::class.java, intent).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(what: String, condition: () -> Boolean) {
        // The deadline is 20 s of wall-clock time, not looper time, because the awaited work runs
        // on real threads. Each pass idles the main looper to deliver callbacks, then sleeps 10
        // ms.
        val end = System.currentTimeMillis() + 20_000L
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            idle()
            Thread.sleep(10)
        }
    }

    private fun post(activity: DriverRegistrationActivity, method: String, first: String = "", second: String = "") {
        // Builds the message shape the bridge reads, a method plus two string arguments that stay
        // empty when unused. It posts the message as the page, and the assert fails if the post is
        // not accepted for that origin and listener name. Idling afterwards runs the handler.
        val message = JSONObject().put("method", method).put("first", first).put("second", second).toString()
        assertTrue(WebViewCompat.postMessageFromPage(activity.webView, "DorravexAndroidSecurity", "https://driver-portal.example", message))
        idle()
    }

    /**
     * Pairs the result code with the result string the activity set; the string is null when no
     * result intent was set.
     */
    private fun result(activity: Activity) = shadowOf(activity).resultCode to shadowOf(activity).resultIntent?.getStringExtra("pe.dorravex.app.REGISTRATION_RESULT")

    /**
     * Request results name the caller's id as their first argument, so the newest script with that
     * id holds the answer to that request.
     */
    private fun requestResult(id: String) = scripts.lastOrNull { it.contains("DorravexAndroidRequestResult(\"$id\"") }

    /** The page's `<input type=file>` for a document type. */
    private fun chooseFile(activity: DriverRegistrationActivity, documentType: String): AlertDialog? {
        // Announces the document type first, as the page does, then opens the chooser with generic
        // params and returns the source dialog the activity shows.
        post(activity, "setPendingDocumentType", documentType)
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        shadowOf(activity.webView).webChromeClient.onShowFileChooser(activity.webView, ValueCallback {}, params)
        idle()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun answer(activity: Activity, data: Intent?, resultCode: Int = Activity.RESULT_OK) {
        // Answers the most recently started activity-for-result, as if it had returned `data` with
        // `resultCode`.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        idle()
    }

    private fun shareable(activity: Activity, name: String, write: (File) -> Unit): Uri {
        // Writes the file under the cache directory the provider shares, so the activity receives
        // a content Uri it can open, as it would from a real picker.
        val file = File(File(activity.cacheDir, "registration_camera").apply { mkdirs() }, name).also(write)
        return FileProvider.getUriForFile(activity, "pe.dorravex.app.registration-files", file)
    }

    private fun jpeg(width: Int, height: Int, colour: Int) = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }

    /**
     * The uploaded file for one document type, skipping the `.metadata` files written beside it;
     * null when none or more than one was stored.
     */
    private fun stored(documentType: String) = File(storage, "driversPrivate/driver-7/documents/$documentType").listFiles { file -> !file.name.endsWith(".metadata") }?.singleOrNull()

    /**
     * True once any script has reported that status for that document type; the fields are matched
     * as text, so other fields in the payload do not matter.
     */
    private fun status(documentType: String, status: String) = scripts.any { it.contains("DorravexAndroidUploadStatus(") && it.contains("\"documentType\":\"$documentType\"") && it.contains("\"status\":\"$status\"") }

    @Test
    fun startRefusesABlankExtraAndOpensThePortalOtherwise() {
        // A token of a single space counts as missing: the screen finishes at once with the
        // first-user code and an "error" result.
        val refused = open(token = " ")
        assertTrue(refused.isFinishing)
        assertEquals(Activity.RESULT_FIRST_USER to "error", result(refused))

        val activity = open()
        assertEquals(portal, shadowOf(activity.webView).lastLoadedUrl)
        // The App Check token is removed from the intent once read. It reaches the page only
        // through the document-start script, which is registered for the portal's origin and no
        // other.
        assertNull(activity.intent.getStringExtra("pe.dorravex.app.APP_CHECK_TOKEN"))
        assertTrue(activity.webView.settings.userAgentString.endsWith(" DorravexAndroidRegistration/1.0"))
        val bootstrap = WebViewCompat.documentStartScripts(activity.webView, "https://driver-portal.example").single()
        assertTrue(bootstrap.contains("getAppCheckToken: () => \"ac-token\""))
        assertTrue(WebViewCompat.documentStartScripts(activity.webView, "https://other.example").isEmpty())
    }

    @Test
    fun eachBridgeMethodReachesTheScreen() {
        val activity = open()
        post(activity, "setPendingDocumentType", "soat")
        assertEquals("soat", activity.pendingDocumentType)
        post(activity, "refreshAppCheckToken", "renewal-1")
        // The refresh is answered through the page's resolve function, guarded so nothing runs if
        // the page has not defined it; the first argument comes back as a quoted JSON string.
        assertTrue(scripts.last().startsWith("window.DorravexAndroidAppCheckResolve && window.DorravexAndroidAppCheckResolve(\""))
        assertTrue(scripts.last().contains("\"renewal-1\""))
        post(activity, "registrationLoadFailed", "No pudimos recuperar tu avance.")
        assertEquals("No pudimos recuperar tu avance.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        post(activity, "registrationSubmitted")
        assertEquals(Activity.RESULT_OK to "submitted", result(activity))

        val approved = open()
        post(approved, "registrationApproved")
        assertEquals(Activity.RESULT_OK to "approved", result(approved))

        val changed = open()
        // Asking for another account signs the user out of Firebase and ends the screen as
        // cancelled.
        post(changed, "requestAccountChange")
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(Activity.RESULT_CANCELED to "cancelled", result(changed))
    }

    @Test
    fun aWrongPhoneCodeIsRefusedAndTheSentOneLinksThePhone() {
        val activity = open()
        post(activity, "startPhoneVerification", "send-1", "+51987654321")
        assertTrue(requestResult("send-1")!!.contains("{\"ok\":true,\"verified\":false,\"codeSent\":true}"))
        // `sentCode` reads the code sent to that number, so the test can submit a wrong code and
        // then the right one.
        val code = PhoneAuthProvider.sentCode("+51987654321")!!

        // The wrong code is any six digits other than the sent ones.
        post(activity, "confirmPhoneVerification", "confirm-1", if (code == "000000") "111111" else "000000")
        assertTrue(requestResult("confirm-1")!!.contains("invalid-verification-code"))

        post(activity, "confirmPhoneVerification", "confirm-2", code)
        assertTrue(requestResult("confirm-2")!!.contains("{\"ok\":true,\"verified\":true,\"automatic\":false}"))
        assertTrue(scripts.last().contains("DorravexAndroidPhoneChanged({\"verified\":true,\"automatic\":false})"))
        assertEquals("+51987654321", FirebaseAuth.getInstance().currentUser!!.phoneNumber)
        // After success the phone is linked to the signed-in user and the shared verification id
        // is cleared.
        assertNull(DriverRegistrationActivity.sharedPhoneVerificationId)
    }

    @Test
    fun linksLoadErrorsRendererLossAndBack() {
        val activity = open()
        val client = shadowOf(activity.webView).webViewClient
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // A messaging link is handed to another app; any other outside address is blocked without
        // opening anything. Both calls return true, so the WebView stays on the portal.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://wa.me/51999888777")))
        assertEquals("https://wa.me/51999888777", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://other.example/")))
        assertNull(shadowOf(activity).nextStartedActivity)

        // A host-lookup failure on the main frame swaps the page for a blank one and shows a
        // dialog whose positive button reloads the portal.
        client.onReceivedError(activity.webView, request(portal), object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        assertEquals("about:blank", shadowOf(activity.webView).lastLoadedUrl)
        activity.activeDialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(portal, shadowOf(activity.webView).lastLoadedUrl)

        val crashed = activity.webView
        // Returning true tells the platform the app handled the renderer loss; the activity puts
        // in a new WebView and reloads the portal, so `activity.webView` is a different object
        // afterwards.
        assertTrue(client.onRenderProcessGone(crashed, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }))
        assertFalse(crashed === activity.webView)
        assertEquals(portal, shadowOf(activity.webView).lastLoadedUrl)

        activity.onBackPressedDispatcher.onBackPressed()
        // Back ends the screen as cancelled.
        assertEquals(Activity.RESULT_CANCELED to "cancelled", result(activity))
    }

    @Test
    fun captureOffersTheCameraAndFallsBackFromTheMissingScanner() {
        val activity = open()
        // For the face photo, item 0 starts the camera with an output Uri under the shared capture
        // directory; cancelling drops the pending file.
        shadowOf(chooseFile(activity, "rostro")).clickOnItem(0)
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertTrue(output.toString().startsWith("content://pe.dorravex.app.registration-files/registration_camera/capture_"))
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null)
        assertNull(activity.pendingCameraFile)

        // For soat, item 0 tries the document scanner first. It is not present, so a fallback
        // dialog appears, and its negative button opens the generic file picker.
        shadowOf(chooseFile(activity, "soat")).clickOnItem(0)
        idle()
        val fallback = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("El escáner no está disponible", shadowOf(fallback).title)
        fallback.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun aPdfAndARotatedPhotoAreCopiedAndUploaded() {
        val activity = open()
        val pdf = "%PDF-1.4 licencia".toByteArray()
        // Item 2 picks an existing file; the PDF is copied and uploaded byte for byte.
        shadowOf(chooseFile(activity, "soat")).clickOnItem(2)
        answer(activity, Intent().setData(shareable(activity, "soat.pdf") { it.writeBytes(pdf) }))
        waitFor("the PDF upload") { status("soat", "uploaded") }
        assertEquals(pdf.toList(), stored("soat")!!.readBytes().toList())

        shadowOf(chooseFile(activity, "vehiculo_lateral")).clickOnItem(0)
        // The camera writes into `pendingCameraFile`, so the test fills it with a 40 by 20 JPEG
        // and then answers with no data. EXIF orientation 6 is a 90-degree rotation, so the stored
        // image must come out 20 wide and 40 high.
        val photo = activity.pendingCameraFile!!
        FileOutputStream(photo).use { jpeg(40, 20, Color.GREEN).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        answer(activity, null)
        waitFor("the photo upload") { status("vehiculo_lateral", "uploaded") }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(stored("vehiculo_lateral")!!.path, bounds)
        assertEquals(20 to 40, bounds.outWidth to bounds.outHeight)
        // After the upload, both the capture file and the pending copy are deleted.
        assertFalse(photo.exists())
        assertTrue(File(activity.filesDir, "pending_driver_uploads/driver-7").listFiles()!!.isEmpty())
    }

    @Test
    fun pendingUploadsAreSweptAndQueuedAgainAfterStart() {
        val pending = File(RuntimeEnvironment.getApplication().filesDir, "pending_driver_uploads/driver-7").apply { mkdirs() }
        // Two pending files for one document: one last modified eight days ago (8 * 86,400,000 ms)
        // and one fresh. The stale file survives startup and is removed only after 1.5 s of looper
        // time, and the fresh one is uploaded as soat.
        val stale = File(pending, "soat_1.pdf").apply { writeText("%PDF-1.4 old"); setLastModified(System.currentTimeMillis() - 8 * 86_400_000L) }
        File(pending, "soat_2.pdf").writeText("%PDF-1.4 kept")
        open()
        idle()
        assertTrue(stale.exists())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertFalse(stale.exists())
        waitFor("the queued upload") { status("soat", "uploaded") }
        assertEquals("%PDF-1.4 kept", stored("soat")!!.readText())
    }

    @Test
    fun anUploadRefusedAsNotAuthorizedFails() {
        // Makes storage refuse writes for this driver. The upload reports failed, nothing is
        // stored, and the pending copy is still removed.
        System.setProperty("firebase.storage.denied", "driver-7")
        val activity = open()
        shadowOf(chooseFile(activity, "dni")).clickOnItem(2)
        answer(activity, Intent().setData(shareable(activity, "dni.pdf") { it.writeBytes("%PDF-1.4 dni".toByteArray()) }))
        waitFor("the refusal") { status("dni", "failed") }
        assertNull(stored("dni"))
        assertTrue(File(activity.filesDir, "pending_driver_uploads/driver-7").listFiles()!!.isEmpty())
    }

    @Test
    fun aDniAndAPlateAreReadFromTheirPhotos() {
        val card = jpeg(60, 40, Color.BLUE)
        val car = jpeg(60, 40, Color.RED)
        // Each bitmap is registered with the lines recognition returns for it, and the two are
        // told apart by colour. Item 2 picks the card for dni, and item 1 picks the car photo for
        // the front view.
        TextRecognizer.register(card, listOf("REPÚBLICA DEL PERÚ", "DNI 45678912", "Primer Apellido", "QUISPE", "Segundo Apellido", "MAMANI", "Pre Nombres", "JUAN CARLOS", "Fecha de Nacimiento", "15 03 1985"))
        TextRecognizer.register(car, listOf("PERÚ", "ABC-123"))
        val activity = open()
        shadowOf(chooseFile(activity, "dni")).clickOnItem(2)
        answer(activity, Intent().setData(shareable(activity, "card.jpg") { file -> FileOutputStream(file).use { card.compress(Bitmap.CompressFormat.JPEG, 95, it) } }))
        shadowOf(chooseFile(activity, "vehiculo_frontal")).clickOnItem(1)
        answer(activity, Intent().setData(shareable(activity, "car.jpg") { file -> FileOutputStream(file).use { car.compress(Bitmap.CompressFormat.JPEG, 95, it) } }))
        waitFor("both readings") { scripts.any { it.contains("DorravexAndroidDniRecognized(") } && scripts.any { it.contains("DorravexAndroidPlateRecognized(") } }
        // The digits after "DNI" become dniNumber, and the day-month-year line becomes a
        // year-month-day birthDate. displayName puts the given names before both surnames, while
        // firstSurname keeps only the first.
        assertTrue(scripts.any { it.contains("({\"dniNumber\":\"45678912\",\"birthDate\":\"1985-03-15\",\"displayName\":\"JUAN CARLOS QUISPE MAMANI\",\"firstSurname\":\"QUISPE\"})") })
        // The plate line is passed on as read, hyphen included.
        assertTrue(scripts.any { it.contains("DorravexAndroidPlateRecognized({\"plate\":\"ABC-123\"})") })
    }
}
