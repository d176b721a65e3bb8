/*
 * Hosts a web registration page inside a WebView and gives it native services: App Check tokens,
 * phone verification, file and photo selection, text recognition and background document upload.
 * onCreate checks the launch extras and stores them in lateinit fields. setupWebView then builds
 * the WebView, installs a message listener and a document-start script that exposes a frozen
 * JavaScript API, and loads the page. A chosen file goes through handleSelectedFile,
 * copyToPendingUpload and enqueueDocumentUpload into a per-user directory and a WorkManager job,
 * and status updates are posted back to the page on the UI thread. Pending phone verification
 * state lives in instance fields and in companion fields shared by all instances, and survives
 * recreation through the saved instance bundle.
 */
package pe.dorravex.app

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.core.view.SoftwareKeyboardControllerCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.emoji2.text.l_2
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.h0_2
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.dorravex.DeferredActionRunnable
import app.dorravex.FileChooserClickListener
import app.dorravex.FileChooserClient
import app.dorravex.JsEvalRunnable
import app.dorravex.PhoneLinkCompleteListener
import app.dorravex.RegistrationBackCallback
import app.dorravex.RegistrationBridgeListener
import app.dorravex.TextRecognitionFailureListener
import appcheck.AppCheckTokenBridge
import com.getcapacitor.y_2
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import org.json.JSONObject
import session.StoredPhoneVerification
import registration.ActivityResultHandler
import registration.DialogActionListener
import registration.DialogCancelListener
import registration.DialogChoiceListener
import app.dorravex.ListenerAdapter
import app.dorravex.TextRecognitionCallback
import app.dorravex.RegistrationWebViewClient
import workstatus.UploadStatusCallback
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/**
 * Expects a registration token, page URL, App Check token and its expiry as intent extras. The
 * result is set exactly once, by whichever of finish or finishWithResult runs first.
 */
class DriverRegistrationActivity : ComponentActivity() {
    lateinit var webView: WebView
    var pendingPhoneNumber: String? = null
    var forceResendingToken: PhoneAuthProvider.ForceResendingToken? = null
    /**
     * clearPendingFileChooser, the fallback in showFileSourceChooser, handleSelectedFile and
     * onDestroy each answer this callback with null and then clear it, which cancels the page's
     * file request.
     */
    var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    var pendingDocumentType: String? = null
    /**
     * Set together with pendingCameraUri by launchCamera before the camera starts, pointing into
     * cacheDir/registration_camera. The file is deleted when the launch fails or
     * clearPendingFileChooser runs.
     */
    var pendingCameraFile: File? = null
    var pendingCameraUri: Uri? = null
    var authCredential: PhoneAuthCredential? = null
    /**
     * Restored from the saved bundle in onCreate. onSaveInstanceState writes it back, falling back
     * to StoredPhoneVerification.verificationId() when this field is null.
     */
    var pendingPhoneVerificationId: String? = null
    /**
     * Guards setResult. For example, finishWithResult(RESULT_FIRST_USER, "error") sets this flag
     * and then calls finish(), which skips its own cancelled result, so "error" is kept.
     */
    var resultSent = false
    /**
     * Both flags are reset to false each time setupWebView creates a WebView.
     */
    var mainFrameFailed = false
    var authInjected = false
    var activeDialog: AlertDialog? = null
    /**
     * All four launchers are registered as fields during construction, which satisfies the rule
     * that registerForActivityResult runs before the activity is started. Each result goes to
     * ActivityResultHandler with its own index, 0 to 3.
     */
    val filePickerLauncher = registerForActivityResult(h0_2(3), ActivityResultHandler(this, 0))
    val mediaLauncher = registerForActivityResult(h0_2(1), ActivityResultHandler(this, 1))
    val cameraLauncher = registerForActivityResult(h0_2(5), ActivityResultHandler(this, 2))
    val scanLauncher = registerForActivityResult(h0_2(4), ActivityResultHandler(this, 3))

    /**
     * Any finish that has not already set a result reports RESULT_CANCELED with "cancelled", so
     * the caller always receives a payload.
     */
    override fun finish() {
        if (!resultSent) { resultSent = true; setResult(RESULT_CANCELED, Intent().putExtra("pe.dorravex.app.REGISTRATION_RESULT", "cancelled")) }
        super.finish()
    }
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // A blank saved id is ignored the same way as a missing one.
        bundle?.getString("dorravex.pendingPhoneVerificationId")?.takeUnless { it.isBlank() }?.let { restoredId ->
            val restoredAtValue = bundle.getLong("dorravex.pendingPhoneVerificationAt", 0L)
            pendingPhoneVerificationId = restoredId
            // pendingPhoneVerificationId is always restored. The companion fields are filled only
            // when the saved time is positive and less than 600,000 ms (10 minutes) old. For
            // example, a time saved at t qualifies at t+599,999 and not at t+600,000.
            if (restoredAtValue > 0L && System.currentTimeMillis() - restoredAtValue < 600_000L) { sharedPhoneVerificationId = restoredId; sharedPhoneVerificationTime = restoredAtValue }
        }
        val token = intent.getStringExtra("pe.dorravex.app.REGISTRATION_TOKEN")
        val urlText = intent.getStringExtra("pe.dorravex.app.REGISTRATION_URL")
        val appCheckToken = intent.getStringExtra("pe.dorravex.app.APP_CHECK_TOKEN")
        val appCheckExpireTime = intent.getLongExtra("pe.dorravex.app.APP_CHECK_EXPIRE_TIME", 0L)
        // The two token extras are removed once they have been read. The URL and expiry extras
        // stay in the intent.
        intent.removeExtra("pe.dorravex.app.REGISTRATION_TOKEN")
        intent.removeExtra("pe.dorravex.app.APP_CHECK_TOKEN")
        // Every input must be present and valid: non-blank token, URL and App Check token, a URL
        // that passes isAllowedRegistrationUrl, and an expiry later than now. Any failure finishes
        // with "error" before a view or a lateinit field is set.
        if (token == null || token.isBlank() || urlText == null || urlText.isBlank() || !isAllowedRegistrationUrl(Uri.parse(urlText)) || appCheckToken == null || appCheckToken.isBlank() || appCheckExpireTime <= System.currentTimeMillis()) {
            Toast.makeText(this, "No pudimos preparar tu registro seguro.", Toast.LENGTH_LONG).show()
            finishWithResult(RESULT_FIRST_USER, "error")
            return
        }
        // These lateinit fields are read by setupWebView, so they must be assigned before it runs.
        registrationToken = token
        registrationPageUrl = urlText
        registrationAppCheckToken = appCheckToken
        registrationAppCheckExpireTime = appCheckExpireTime
        // Removes camera captures of earlier sessions that are at least a day old.
        cleanupStaleCameraFiles()
        // setupWebView relies on both features, through addWebMessageListener and
        // addDocumentStartJavaScript. If either is missing, or the check throws, the update dialog
        // is shown and onCreate stops before any content view is set.
        val webViewVersionUsable = try { WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER") && WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT") } catch (_: Throwable) { false }
        if (!webViewVersionUsable) { showWebViewUpdateRequired(); return }
        container = FrameLayout(this).apply { setBackgroundColor(0xFFF6F3EB.toInt()) }
        setContentView(container)
        // System bar appearance controller, chosen by platform level.
        val keyboardController = SoftwareKeyboardControllerCompat(window.decorView)
        val sdk = Build.VERSION.SDK_INT
        (if (sdk >= 35) WindowInsetsControllerCompat.Impl35(window, keyboardController) else if (sdk >= 30) WindowInsetsControllerCompat.Impl30(window, keyboardController) else if (sdk >= 26) WindowInsetsControllerCompat.Impl26(window, keyboardController) else WindowInsetsControllerCompat.Impl23(window, keyboardController)).setAppearanceLightStatusBars(true)
        // On API 35 and above, the container pads itself by the union of system bar, display
        // cutout and IME insets. The insets are returned unconsumed, so child views still receive
        // them.
        if (Build.VERSION.SDK_INT >= 35) ViewCompat.setOnApplyWindowInsetsListener(container) { view, insets -> val spacing = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.ime()); view.setPadding(spacing.left, spacing.top, spacing.right, spacing.bottom); insets }
        // A false result means the update dialog is already showing, so the back callback and the
        // delayed action are skipped.
        if (!setupWebView()) return
        onBackPressedDispatcher.addCallback(this, RegistrationBackCallback(this))
        // Posted through the WebView, so it runs on the main thread 1,500 ms after setup.
        webView.postDelayed(DeferredActionRunnable(this, 0), 1500L)
    }
    /**
     * The saved time is the shared companion time when it is set, otherwise the current time,
     * which starts a new 10-minute window for the check in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val phoneVerificationId = pendingPhoneVerificationId ?: StoredPhoneVerification.verificationId()
        if (phoneVerificationId != null) {
            outState.putString("dorravex.pendingPhoneVerificationId", phoneVerificationId)
            outState.putLong("dorravex.pendingPhoneVerificationAt", sharedPhoneVerificationTime.takeIf { it > 0L } ?: System.currentTimeMillis())
        }
    }

    /**
     * Assigned only in onCreate, after all launch inputs have passed validation.
     */
    lateinit var registrationToken: String
    lateinit var registrationPageUrl: String
    lateinit var registrationAppCheckToken: String
    var registrationAppCheckExpireTime: Long = 0L
    lateinit var container: FrameLayout
    var retryCount = 0

    /**
     * The WebView is torn down only if it was created, because onCreate can return before
     * setupWebView runs. runCatching keeps a teardown error from skipping super.onDestroy.
     */
    override fun onDestroy() { activeDialog?.dismiss(); activeDialog = null; fileChooserCallback?.onReceiveValue(null); fileChooserCallback = null; if (::webView.isInitialized) { runCatching { webView.stopLoading(); webView.clearHistory(); webView.removeAllViews(); webView.destroy() } }; super.onDestroy() }
    @SuppressLint("SetJavaScriptEnabled")
    fun setupWebView(): Boolean {
        val token = registrationToken
        val pageUrl = registrationPageUrl
        val appCheckToken = registrationAppCheckToken
        val appCheckExpireTime = registrationAppCheckExpireTime
        webView = try { WebView(this) } catch (error: Exception) { FirebaseCrashlytics.getInstance().recordException(error); showWebViewUpdateRequired(); return false }; authInjected = false; mainFrameFailed = false
        webView.setBackgroundColor(0xFFF6F3EB.toInt()); container.addView(webView, FrameLayout.LayoutParams(-1, -1))
        // The bridge starts from the App Check token passed at launch.
        val appCheckBridge = AppCheckTokenBridge(this, appCheckToken)
        // Messages posted to DorravexAndroidSecurity are accepted only from the single listed
        // origin. Each message goes to RegistrationBridgeListener together with the App Check
        // bridge.
        WebViewCompat.addWebMessageListener(webView, "DorravexAndroidSecurity", setOf("https://driver-portal.example"), RegistrationBridgeListener(this, appCheckBridge))
        // Replaces the message port with a frozen API object before any page script runs.
        val bootstrap = "\n            (() => {\n              const port = window.DorravexAndroidSecurity;\n              const send = (method, first = '', second = '') => port.postMessage(JSON.stringify({method, first, second}));\n              window.DorravexAndroidSecurity = Object.freeze({\n                getAppCheckToken: () => ${JSONObject.quote(appCheckToken)},\n                getAppCheckExpireTimeMillis: () => $appCheckExpireTime,\n                hasPendingPhoneVerification: () => ${StoredPhoneVerification.verificationId() != null},\n                refreshAppCheckToken: value => send('refreshAppCheckToken', String(value || '')),\n                startPhoneVerification: (id, phone) => send('startPhoneVerification', String(id || ''), String(phone || '')),\n                confirmPhoneVerification: (id, code) => send('confirmPhoneVerification', String(id || ''), String(code || '')),\n                setPendingDocumentType: value => send('setPendingDocumentType', String(value || '')),\n                registrationSubmitted: () => send('registrationSubmitted'),\n                registrationApproved: () => send('registrationApproved'),\n                requestAccountChange: () => send('requestAccountChange'),\n                registrationLoadFailed: value => send('registrationLoadFailed', String(value || ''))\n              });\n            })();\n        ".trimIndent()
        // The script runs before page scripts, only in frames of the same origin. JSONObject.quote
        // keeps quotes in the token from ending the JavaScript string. hasPendingPhoneVerification
        // is a constant fixed when the WebView is built. Every other method posts {method, first,
        // second} as JSON, with missing arguments sent as empty strings.
        WebViewCompat.addDocumentStartJavaScript(webView, bootstrap, setOf("https://driver-portal.example"))
        // Cookies from the page itself are accepted, while third-party cookies stay blocked for
        // this WebView.
        CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false)
        // File and content URL access are off and mixed content is refused. The user agent keeps
        // the default string and appends a registration marker.
        webView.settings.javaScriptEnabled = true; webView.settings.domStorageEnabled = true; webView.settings.allowFileAccess = false; webView.settings.allowContentAccess = false; webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW; webView.settings.userAgentString = "${webView.settings.userAgentString} DorravexAndroidRegistration/1.0"
        // loadUrl comes last, so the listener, the script and the settings are in place before the
        // first document loads.
        webView.webViewClient = RegistrationWebViewClient(this, pageUrl, token); webView.webChromeClient = FileChooserClient(this); webView.loadUrl(pageUrl)
        return true
    }
    /**
     * Each step tolerates null, so this can run when nothing is pending. It also deletes any
     * camera capture that was never used.
     */
    fun clearPendingFileChooser() { fileChooserCallback?.onReceiveValue(null); fileChooserCallback = null; pendingDocumentType = null; pendingCameraUri = null; pendingCameraFile?.delete(); pendingCameraFile = null }
    /**
     * launch throws when no app can handle the chooser intent. The request is then cancelled and a
     * toast is shown.
     */
    fun launchFileChooserIntent(params: WebChromeClient.FileChooserParams) { try { filePickerLauncher.launch(params.createIntent()) } catch (_: Exception) { clearPendingFileChooser(); Toast.makeText(this, "No encontramos una aplicaci\u00f3n para elegir el archivo.", Toast.LENGTH_LONG).show() } }
    /**
     * Offers images only. The result goes to ActivityResultHandler index 1.
     */
    fun launchMediaPicker() { mediaLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
    /**
     * Each capture gets a new timestamped file under cacheDir/registration_camera, exposed through
     * the "<package>.registration-files" FileProvider authority. Uri and file are stored before
     * the launch so the result can be matched to them. On any exception that state is cleared and
     * a dialog offers the gallery or cancel.
     */
    fun launchCamera() { try { val directory = File(cacheDir, "registration_camera").apply { mkdirs() }; val file = File(directory, "capture_${System.currentTimeMillis()}.jpg"); val uri = FileProvider.getUriForFile(this, "$packageName.registration-files", file); pendingCameraUri = uri; pendingCameraFile = file; cameraLauncher.launch(uri) } catch (_: Exception) { pendingCameraUri = null; pendingCameraFile?.delete(); pendingCameraFile = null; AlertDialog.Builder(this).setTitle("Sigamos con otra opci\u00f3n").setMessage("No pudimos abrir la c\u00e1mara. Puedes elegir una foto o archivo existente.").setPositiveButton("Elegir de la galer\u00eda", DialogChoiceListener(this, 2)).setNegativeButton("Cancelar", DialogChoiceListener(this, 3)).setOnCancelListener(DialogCancelListener(this, 2)).show() } }
    /**
     * Deletes plain files whose modification time is unknown (0 or less) or at least 86,400,000 ms
     * (24 hours) old. A missing directory makes listFiles return null, so nothing happens.
     */
    fun cleanupStaleCameraFiles() { val now = System.currentTimeMillis(); File(cacheDir, "registration_camera").listFiles()?.filter { file -> file.isFile && file.lastModified().let { it <= 0L || now - it >= 86_400_000L } }?.forEach(File::delete) }
    /**
     * Chooses the source from pendingDocumentType. Photo types get a camera or gallery dialog,
     * worker document types get scan, photo or file, and any other type, null included, opens the
     * system chooser directly. Photo types are checked first, so a type in both sets gets the
     * two-option dialog. Does nothing once the web request has been answered.
     */
    fun showFileSourceChooser(params: WebChromeClient.FileChooserParams) {
        if (fileChooserCallback == null) return
        val documentType = pendingDocumentType
        if (documentType in photoDocumentTypes) {
            AlertDialog.Builder(this).setTitle("\u00bfC\u00f3mo quieres agregar la foto?")
                .setItems(arrayOf<CharSequence>("Tomar una foto", "Elegir de la galer\u00eda"), DialogChoiceListener(this, 1))
                .setOnCancelListener(DialogCancelListener(this, 0)).show()
            return
        }
        if (documentType in DriverDocumentUploadWorker.documentTypes) {
            AlertDialog.Builder(this).setTitle("\u00bfC\u00f3mo quieres agregarlo?")
                .setItems(arrayOf<CharSequence>("Escanear ahora", "Tomar una foto", "Elegir un archivo"), FileChooserClickListener(this, params, 0))
                .setOnCancelListener(DialogCancelListener(this, 1)).show()
            return
        }
        try {
            filePickerLauncher.launch(params.createIntent())
        } catch (_: Exception) {
            fileChooserCallback?.onReceiveValue(null)
            fileChooserCallback = null
            Toast.makeText(this, "No encontramos una aplicaci\u00f3n para elegir el archivo.", Toast.LENGTH_LONG).show()
        }
    }
    /**
     * Trims userId and replaces each character outside letters, digits, underscore and hyphen with
     * an underscore, so " ab.c/d " becomes "ab_c_d". Null or blank input returns null.
     */
    fun pendingUploadDirectoryFor(userId: String?): File? {
        val safeUserId = userId?.let { it.trim().takeIf(String::isNotEmpty)?.let { trimmed -> Regex("[^A-Za-z0-9_-]").replace(trimmed, "_") } }
        return safeUserId?.let { File(File(filesDir, "pending_driver_uploads"), it) }
    }

    /**
     * Writes either a byte-for-byte PDF copy or a re-encoded JPEG into the user's pending
     * directory, and returns the file with its MIME type. Every failure throws, so callers must
     * catch.
     */
    fun copyToPendingUpload(documentType: String, selectedUri: Uri, userId: String?): Pair<File, String> {
        // An unknown type becomes an empty string and is handled by the image branch.
        val mimeType = contentResolver.getType(selectedUri).orEmpty()
        // The directory is named after userId. A null or blank value throws
        // IllegalArgumentException.
        val directory = requireNotNull(pendingUploadDirectoryFor(userId))
        directory.mkdirs()
        if (mimeType == "application/pdf") {
            val output = File(directory, "${documentType}_${System.currentTimeMillis()}.pdf")
            try {
                contentResolver.openInputStream(selectedUri).use { input -> val source = requireNotNull(input); FileOutputStream(output).use { target ->
                    val buffer = ByteArray(32 * 1024)
                    var written = 0L
                    while (true) {
                        val count = source.read(buffer)
                        if (count < 0) break
                        written += count
                        // The total is checked before each chunk is written and must stay below 8
                        // MiB (8,388,608 bytes), so a file of exactly 8 MiB fails on its last
                        // chunk. The catch below then deletes the partial copy.
                        require(written < 8L * 1024L * 1024L)
                        target.write(buffer, 0, count)
                    }
                } }
            } catch (error: Exception) { output.delete(); throw error }
            // A zero-byte copy is rejected with IllegalArgumentException.
            require(output.length() > 0L)
            return Pair(output, "application/pdf")
        }
        // The image branch opens the stream three times, for orientation, bounds and decode,
        // because each read consumes its stream.
        val orientation = contentResolver.openInputStream(selectedUri).use { stream -> ExifInterface(requireNotNull(stream)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(selectedUri).use { stream -> BitmapFactory.decodeStream(requireNotNull(stream), null, bounds) }
        // Doubles sampleSize until the longer side divided by it is at most 3840. For 9000 px:
        // 9000, then 4500, then 2250, giving sampleSize 4. Unknown bounds (-1) leave it at 1.
        var sampleSize = 1; while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > 3840) sampleSize *= 2
        val source = contentResolver.openInputStream(selectedUri).use { stream -> requireNotNull(BitmapFactory.decodeStream(requireNotNull(stream), null, BitmapFactory.Options().apply { inSampleSize = sampleSize })) }
        // Scales the longer side down to at most 1920. For 2250x1500 the scale is about 0.8533,
        // giving 1920x1280. Smaller images keep scale 1 and are not copied.
        val scale = minOf(1f, 1920f / maxOf(source.width, source.height))
        val scaled = if (scale < 1f) Bitmap.createScaledBitmap(source, (source.width * scale).toInt(), (source.height * scale).toInt(), true) else source
        // EXIF values 6, 3 and 8 mean clockwise rotations of 90, 180 and 270 degrees. Mirrored
        // orientations are treated as no rotation.
        val degrees = when (orientation) { 6 -> 90f; 3 -> 180f; 8 -> 270f; else -> 0f }
        val normalized = if (degrees == 0f) scaled else Bitmap.createBitmap(scaled, 0, 0, scaled.width, scaled.height, Matrix().apply { postRotate(degrees) }, true)
        val output = File(directory, "${documentType}_${System.currentTimeMillis()}.jpg")
        FileOutputStream(output).use { stream -> normalized.compress(Bitmap.CompressFormat.JPEG, 84, stream) }
        // The identity checks ensure no bitmap is recycled twice when a step returned its own
        // input.
        if (normalized !== scaled) normalized.recycle(); if (scaled !== source) scaled.recycle(); source.recycle()
        // The JPEG must be between 1 byte and just under 8 MiB.
        require(output.length() in 1 until 8L * 1024L * 1024L)
        return Pair(output, "image/jpeg")
    }

    /**
     * Runs Latin text recognition on the photo, with TextRecognitionCallback index 0 as the
     * success handler. A file that cannot be read is recorded to Crashlytics, and no callback
     * follows.
     */
    fun recognizeDniPhoto(photo: File) { val image = try { InputImage.fromFilePath(this, Uri.fromFile(photo)) } catch (error: Exception) { FirebaseCrashlytics.getInstance().recordException(error); return }; TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS).process(image).addOnSuccessListener(ListenerAdapter(TextRecognitionCallback(this, 0), 19)).addOnFailureListener(TextRecognitionFailureListener(1)) }
    /**
     * Same flow as recognizeDniPhoto, but with callback index 1 and failure listener index 2.
     */
    fun recognizePlatePhoto(photo: File) { val image = try { InputImage.fromFilePath(this, Uri.fromFile(photo)) } catch (error: Exception) { FirebaseCrashlytics.getInstance().recordException(error); return }; TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS).process(image).addOnSuccessListener(ListenerAdapter(TextRecognitionCallback(this, 1), 20)).addOnFailureListener(TextRecognitionFailureListener(2)) }
    /**
     * The file's parent directory name must equal the current uid after the same sanitizing as
     * pendingUploadDirectoryFor. A file copied for another user, or with no signed-in user, is
     * deleted and reported as failed.
     */
    fun enqueueDocumentUpload(documentType: String, pendingFile: File, contentType: String) {
        val userId = FirebaseAuth.getInstance().currentUser?.uid?.takeUnless { it.isBlank() }
        val expectedDirectory = userId?.let { identity -> identity.trim().takeIf(String::isNotEmpty)?.let { Regex("[^A-Za-z0-9_-]").replace(it, "_") } }
        if (userId == null || pendingFile.parentFile?.name != expectedDirectory) {
            pendingFile.delete()
            postUploadStatus(documentType, "failed", "Tu sesi\u00f3n cambi\u00f3. Vuelve a ingresar y elige el archivo nuevamente.")
            return
        }
        // The work waits for any network connection and retries with exponential backoff starting
        // at 15 seconds.
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val data = workDataOf("uid" to userId, "documentType" to documentType, "localPath" to pendingFile.absolutePath, "contentType" to contentType)
        val request = OneTimeWorkRequest.Builder(DriverDocumentUploadWorker::class.java).setConstraints(constraints).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15L, TimeUnit.SECONDS).addTag("dorravex_driver_document_upload").setInputData(data).build()
        val workManager = WorkManager.getInstance(this)
        // The name comes from the file name, which holds the document type and a millisecond
        // timestamp. With KEEP, enqueueing the same file again while its work exists is ignored.
        val workName = "driver-document-${pendingFile.name}"
        workManager.enqueueUniqueWork(workName, ExistingWorkPolicy.KEEP, request)
        // Only face and front-of-vehicle images get a preview data URL. Any failure yields a null
        // preview and does not stop the status update.
        val imagePreview = if ((documentType == "rostro" || documentType == "vehiculo_frontal") && contentType.startsWith("image/")) runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(pendingFile.absolutePath, bounds)
            var sampleSize = 1
            // Picks the largest power of two that keeps the longer side at least 240 px. For 1920:
            // 960, 480 and 240 pass, 120 fails, so sampleSize is 8 and the preview is 240 px.
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= 240) sampleSize *= 2
            val bitmap = BitmapFactory.decodeFile(pendingFile.absolutePath, BitmapFactory.Options().apply { inSampleSize = sampleSize }) ?: return@runCatching null
            val output = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 72, output)
            bitmap.recycle()
            "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
        }.getOrNull() else null
        // Same call as postUploadStatus, but with a preview.
        runOnUiThread(y_2(this, documentType, "queued", "Archivo guardado. Lo subiremos de forma segura.", imagePreview, 4))
        // The observer is tied to this activity's lifecycle, so updates stop once it is destroyed.
        workManager.getWorkInfosForUniqueWorkLiveData(workName).observe(this, UploadStatusCallback(this, documentType, request))
    }
    /**
     * Answers the web request by requestId. No signed-in user gives auth/session-missing. A user
     * who already has a phone number is reported verified without linking, both to the request and
     * through JsEvalRunnable. Otherwise linking runs asynchronously and PhoneLinkCompleteListener
     * gets the outcome.
     */
    fun linkPhoneCredential(requestId: String, credential: AuthCredential, automatic: Boolean) {
        val user = FirebaseAuth.getInstance().currentUser
        if (user == null) {
            postResultToWeb(requestId, JSONObject().put("ok", false).put("code", "auth/session-missing").put("message", "Tu sesi\u00f3n cambi\u00f3. Vuelve a ingresar para continuar."))
            return
        }
        val phoneNumber = user.phoneNumber
        if (phoneNumber != null && !phoneNumber.isBlank()) {
            postResultToWeb(requestId, JSONObject().put("ok", true).put("verified", true).put("automatic", automatic))
            val detail = JSONObject().put("verified", true).put("automatic", automatic)
            runOnUiThread(JsEvalRunnable(this, detail, 0))
            return
        }
        user.linkWithCredential(credential).addOnCompleteListener(PhoneLinkCompleteListener(user, this, automatic, requestId))
    }
    // Maps a phone authentication failure to a web error code and a user-facing message.
    fun toUserError(error: Exception?, automatic: Boolean = false, sending: Boolean = true): Pair<String, String> {
        // Checks run in order and the first match wins. A null error gives code "" and reaches
        // only the last three fallbacks.
        val code = (error as? FirebaseAuthException)?.errorCode ?: ""
        if (error is FirebaseNetworkException) {
            return Pair("auth/network-request-failed", "Parece que no tienes Internet. Revisa tu conexi\u00f3n e int\u00e9ntalo otra vez.")
        }
        if (error is FirebaseTooManyRequestsException || code == "ERROR_TOO_MANY_REQUESTS") {
            return Pair("auth/too-many-requests", "Hiciste varios intentos. Espera unos minutos antes de pedir otro c\u00f3digo.")
        }
        if (code == "ERROR_QUOTA_EXCEEDED") {
            return Pair("auth/quota-exceeded", "Ahora no podemos enviar m\u00e1s c\u00f3digos. Int\u00e9ntalo m\u00e1s tarde o escr\u00edbenos por WhatsApp.")
        }
        if (code == "ERROR_INVALID_PHONE_NUMBER") {
            return Pair("auth/invalid-phone-number", "Revisa el n\u00famero. Debe tener 9 d\u00edgitos y empezar en 9.")
        }
        if (code == "ERROR_INVALID_RECAPTCHA_TOKEN" || error?.message?.contains("reCAPTCHA", ignoreCase = true) == true) {
            return Pair("auth/sms-security-check", "Por seguridad no pudimos enviar el c\u00f3digo ahora. Espera un minuto y toca \u00abReenviar c\u00f3digo\u00bb. Si sigue, escr\u00edbenos por WhatsApp.")
        }
        if (code == "ERROR_INVALID_VERIFICATION_CODE") {
            return Pair("auth/invalid-verification-code", "Ese c\u00f3digo no coincide. Rev\u00edsalo en el SMS e int\u00e9ntalo otra vez.")
        }
        if (code in setOf("ERROR_SESSION_EXPIRED", "ERROR_CODE_EXPIRED")) {
            return Pair("auth/code-expired", "Ese c\u00f3digo ya venci\u00f3. Pide uno nuevo.")
        }
        // A collision whose code is ERROR_PROVIDER_ALREADY_LINKED falls through to the later
        // checks.
        if (code == "ERROR_CREDENTIAL_ALREADY_IN_USE" || (error is FirebaseAuthUserCollisionException && code != "ERROR_PROVIDER_ALREADY_LINKED")) {
            return Pair("auth/credential-already-in-use", "Este celular ya pertenece a otra cuenta de Dorravex. Usa otro n\u00famero o escr\u00edbenos por WhatsApp.")
        }
        val invalidCredentials = error is FirebaseAuthInvalidCredentialsException
        // Invalid credentials with no recognized code are read by context: a bad number while
        // sending, a wrong code otherwise. For example, sending=false gives
        // auth/invalid-verification-code.
        if (invalidCredentials && sending) {
            return Pair("auth/invalid-phone-number", "Revisa el n\u00famero. Debe tener 9 d\u00edgitos y empezar en 9.")
        }
        if (invalidCredentials) {
            return Pair("auth/invalid-verification-code", "Ese c\u00f3digo no coincide. Rev\u00edsalo en el SMS e int\u00e9ntalo otra vez.")
        }
        // In the fallbacks, automatic takes precedence over sending.
        if (automatic) {
            return Pair("auth/auto-verification-failed", "No pudimos confirmar el c\u00f3digo autom\u00e1ticamente. Escr\u00edbelo para continuar.")
        }
        if (sending) {
            return Pair("auth/phone-verification-failed", "No pudimos enviar el c\u00f3digo. Revisa tu se\u00f1al e int\u00e9ntalo otra vez.")
        }
        return Pair("auth/phone-link-failed", "No pudimos verificar tu celular. Int\u00e9ntalo otra vez.")
    }
    /**
     * Answers the web file request with null first, so the outcome reaches the page only through
     * upload status messages. Without a usable uid, the captured file is deleted and "failed" is
     * posted.
     */
    fun handleSelectedFile(documentType: String, uri: Uri, file: File?) {
        fileChooserCallback?.onReceiveValue(null)
        fileChooserCallback = null
        pendingDocumentType = null
        val currentUserId = FirebaseAuth.getInstance().currentUser?.uid
        val safeUserId = currentUserId?.trim()?.takeIf(String::isNotEmpty)?.let { Regex("[^A-Za-z0-9_-]").replace(it, "_") }
        // Keeps the raw uid, but only when it sanitizes to a non-empty value, the same test that
        // pendingUploadDirectoryFor applies.
        val userId = if (safeUserId == null) null else currentUserId
        if (userId == null) {
            file?.delete()
            postUploadStatus(documentType, "failed", "Tu sesi\u00f3n cambi\u00f3. Vuelve a ingresar y elige el archivo nuevamente.")
            return
        }
        postUploadStatus(documentType, "preparing", "Preparando el archivo\u2026")
        Thread(y_2(this, documentType, uri, userId, file)).start()
    }
    /**
     * Callable from any thread. The status is delivered on the UI thread with no preview.
     */
    fun postUploadStatus(documentType: String, status: String, message: String) { runOnUiThread(y_2(this, documentType, status, message, null, 4)) }
    /**
     * Callable from any thread. Delivery happens on the UI thread.
     */
    fun postResultToWeb(requestId: String, payload: JSONObject) { runOnUiThread(l_2(this, requestId, payload, 11)) }
    /**
     * When a result is already set it is kept, and this call only finishes.
     */
    fun finishWithResult(resultCode: Int, resultPayload: String) { if (!resultSent) { resultSent = true; setResult(resultCode, Intent().putExtra("pe.dorravex.app.REGISTRATION_RESULT", resultPayload)) }; finish() }
    /**
     * Does nothing once the activity is finishing or destroyed. Targets the current WebView
     * provider package, falling back to the named default when it cannot be read. The dialog
     * cannot be cancelled, so the user must choose between updating and leaving.
     */
    fun showWebViewUpdateRequired() { if (isFinishing || isDestroyed) return; val providerPackage = runCatching { WebViewCompat.getCurrentWebViewPackage(this)?.packageName }.getOrNull() ?: "com.google.android.webview"; AlertDialog.Builder(this).setTitle("Actualiza tu celular para registrarte").setMessage("Actualiza Android System WebView desde Google Play para registrarte. Tu avance est\u00e1 guardado.").setCancelable(false).setPositiveButton("Abrir Google Play", DialogActionListener(this, providerPackage, 1)).setNegativeButton("Salir", DialogChoiceListener(this, 5)).show() }
    companion object {
        /**
         * Volatile fields shared by all instances and threads. onCreate fills them only from a
         * saved id younger than 10 minutes.
         */
        @JvmField @Volatile var sharedPhoneVerificationId: String? = null
        @JvmField @Volatile var sharedPhoneVerificationTime: Long = 0L
        /**
         * These types get the camera or gallery dialog and no scan option.
         */
        @JvmField val photoDocumentTypes: Set<String> = setOf("rostro", "vehiculo_frontal", "vehiculo_lateral")

        @JvmStatic
        fun isAllowedRegistrationUrl(uri: Uri): Boolean = uri.scheme == "https" && uri.host == "driver-portal.example" && uri.path == "/conductor.html"
    }
}
