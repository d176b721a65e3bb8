/*
 * Runs one of several deferred actions chosen by the kind fixed at construction. Each branch casts
 * the untyped payload to the type its kind expects, so a mismatched pairing only fails with
 * ClassCastException when run() executes. The branches prune and re-queue pending driver document
 * uploads, start an App Check token fetch, recreate an activity with reflective fallbacks before
 * API 28, write a deque to SharedPreferences as one joined string, and end an overdue messaging
 * service bind. Branches share no state; each reads only its own payload and the static members it
 * names.
 */
package app.dorravex

import android.app.Activity
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityRecreator
import com.google.android.gms.internal.firebase_auth_api.b0_2
import com.google.firebase.appcheck.internal.DefaultTokenRefresher
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.WithinAppServiceConnection
import java.io.File
import java.util.ArrayDeque
import pe.dorravex.app.DriverDocumentUploadWorker
import pe.dorravex.app.DriverRegistrationActivity

internal class DeferredActionRunnable(private val payload: Any, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val activity = payload as DriverRegistrationActivity
                // The user check runs before both cleanup passes, so without a signed-in user that
                // has a uid nothing is deleted or enqueued.
                val currentUser = FirebaseAuth.getInstance().currentUser ?: return
                val userId = currentUser.uid ?: return

                // One timestamp serves both passes, so every file is aged against the same
                // instant. A file dated after it gets a negative age and is kept.
                val cleanupCutoffMs = System.currentTimeMillis()
                // Borra las subidas pendientes de más de un día
                File(activity.filesDir, "pending_driver_uploads").listFiles().orEmpty().forEach { file ->
                    if (!file.isFile) return@forEach
                    val lastModifiedAt = file.lastModified()
                    // lastModified() returns 0 when the time is unknown, so such files count as
                    // stale. Example: a file 25 hours old has an age of 90,000,000 ms, which
                    // reaches 86,400,000, so it is deleted.
                    if (lastModifiedAt <= 0L || cleanupCutoffMs - lastModifiedAt >= 86_400_000L) {
                        file.delete()
                    }
                }

                // Reencola los documentos del usuario de menos de siete días y borra el resto
                val pendingDir = activity.pendingUploadDirectoryFor(userId) ?: return
                pendingDir.listFiles().orEmpty().forEach { file ->
                    if (!file.isFile) return@forEach
                    val lastModifiedAt = file.lastModified()
                    // The user's directory allows 604,800,000 ms. A file three days old
                    // (259,200,000 ms) survives and goes on to re-queueing; a deleted file skips
                    // it.
                    if (lastModifiedAt <= 0L || cleanupCutoffMs - lastModifiedAt >= 604_800_000L) {
                        file.delete()
                        return@forEach
                    }

                    // The first type whose name plus an underscore prefixes the file name wins.
                    // Files that match no type are neither deleted nor re-queued.
                    val documentType = DriverDocumentUploadWorker.documentTypes
                        .firstOrNull { docType -> file.name.startsWith("${docType}_") }
                        ?: return@forEach
                    // Only a pdf extension, in any letter case, gets application/pdf. Any other
                    // extension, png for example, is sent as image/jpeg.
                    val mimeType = if (file.extension.equals("pdf", ignoreCase = true)) {
                        "application/pdf"
                    } else {
                        "image/jpeg"
                    }
                    activity.enqueueDocumentUpload(documentType, file, mimeType)
                }
            }

            // Kinds 1 and 3 pass the same fixed selector-launch failure text, with 3, through
            // l0.c_2. They differ only in the payload type and in whether f() or g() supplies the
            // receiver.
            1 -> (payload as r0.e_2).f().d(l0.c_2("Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context.", 3))
            // Only failures are handled here: they go to FailureHandler with kind 2 on the
            // refresher's liteExecutor. A successful fetch has no listener in this branch.
            2 -> { val holder = payload as DefaultTokenRefresher; holder.firebaseAppCheck.fetchTokenFromProvider().addOnFailureListener(holder.liteExecutor, FailureHandler(holder, 2)) }

            3 -> { (payload as t0.c_2).g().d(l0.c_2("Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context.", 3)) }

            4 -> {
                val activity = payload as Activity
                // A finishing activity is left alone, so no recreation is started for it.
                if (activity.isFinishing) return

                val mainHandler = ActivityRecreator.mainHandler
                val requestRelaunchActivityMethod = ActivityRecreator.requestRelaunchActivityMethod

                // From API 28 the platform recreate() is used directly and the reflective path is
                // skipped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    activity.recreate()
                    return
                }

                var handled = false
                // On API 26 and 27 the reflective path needs requestRelaunchActivityMethod; on earlier
                // levels it does not.
                val canUseAndroidInternalsRestart = !(Build.VERSION.SDK_INT == Build.VERSION_CODES.O ||
                    Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) ||
                    requestRelaunchActivityMethod != null

                // The reflective path also needs at least one performStopActivity method to have
                // been resolved; otherwise control falls straight to the plain recreate() below.
                if (canUseAndroidInternalsRestart &&
                    (ActivityRecreator.performStopActivity2ParamsMethod != null || ActivityRecreator.performStopActivity3ParamsMethod != null)
                ) {
                    try {
                        val token = ActivityRecreator.tokenField.get(activity)
                        // The main-thread object is read only when a token exists. Both must be
                        // non-null for the reflective path to run.
                        val instance = if (token != null) ActivityRecreator.mainThreadField.get(activity) else null
                        if (token != null && instance != null) {
                            val app = activity.application
                            val callbacks = ActivityRecreator.LifecycleCheckCallbacks(activity)
                            app.registerActivityLifecycleCallbacks(callbacks)

                            // One b0_2 runnable is posted before the relaunch call and another in
                            // finally, so the second is queued even if invoke throws.
                            mainHandler.post(b0_2(callbacks, token, 19, false))
                            val needsRelaunchCall = Build.VERSION.SDK_INT ==
                                Build.VERSION_CODES.O || Build.VERSION.SDK_INT ==
                                Build.VERSION_CODES.O_MR1
                            try {
                                // On API 26 and 27 requestRelaunchActivityMethod is non-null here,
                                // because canUseAndroidInternalsRestart required it on those
                                // levels.
                                if (needsRelaunchCall) {
                                    requestRelaunchActivityMethod.invoke(
                                        instance,
                                        token,
                                        null,
                                        null,
                                        0,
                                        false,
                                        null,
                                        null,
                                        false,
                                        false,
                                    )
                                } else {
                                    activity.recreate()
                                }
                            } finally {
                                mainHandler.post(b0_2(app, callbacks, 20, false))
                            }
                            // handled is set only after the relaunch call returns. Any exception
                            // in the try leaves it false, and the catch lets the fallback
                            // recreate() run.
                            handled = true
                        }
                    } catch (error: Throwable) {
                        // ignore and fallback
                    }
                }

                if (!handled) {
                    activity.recreate()
                }
            }

            5 -> {
                val storage = payload as c8.i_2
                // The join happens while holding the deque's monitor. The value of storage.d is
                // appended after every entry, so entries a and b with separator , become a,b, with
                // a trailing separator, and an empty deque stores an empty string.
                synchronized(storage.e as ArrayDeque<*>) {
                    val editor = (storage.b as SharedPreferences).edit()
                    val key = storage.c as String
                    val builder = StringBuilder()
                    for (entry in storage.e as ArrayDeque<*>) {
                        builder.append(entry as String)
                        builder.append(storage.d as String)
                    }
                    // apply() updates the in-memory preferences at once and writes to disk
                    // asynchronously.
                    editor.putString(key, builder.toString()).apply()
                }
            }

            6 -> {
                val holder = payload as WithinAppServiceConnection.BindRequest
                Log.w("FirebaseMessaging", "Service took too long to process intent: " + holder.intent.action + " finishing.")
                // trySetResult leaves an already-completed task unchanged, so this timeout path
                // does not throw if the bind finished first.
                holder.taskCompletionSource.trySetResult(null)
            }

            else -> (payload as h7.h).javaClass
        }
    }
}
