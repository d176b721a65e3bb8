/*
 * Runs one of three jobs picked by kind. Kind 1 copies a chosen file into a pending upload, reads
 * DNI or plate photos, then queues the upload on the UI thread. Kind 4 hands a status object to
 * the page's JavaScript. Kind 2 finishes one live-location send posted by a_2. It clears the
 * tracker's sending flag and restores or advances its retry, backoff and pending-sample state by
 * outcome. It then schedules the next flush if a sample still waits and tracking has not stopped.
 */
package com.getcapacitor

import android.net.Uri
import android.os.SystemClock
import app.dorravex.GeoPoint
import app.dorravex.LiveLocationTracker
import app.dorravex.PendingSample
import app.dorravex.SendOutcome
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import kotlin.math.min
import org.json.JSONObject
import pe.dorravex.app.DriverRegistrationActivity

/**
 * Merged runnables; [kind] selects the task. Kind 2 handles the outcome of one live location send
 * on the tracker's main thread. Kind 1 copies a file chosen on the registration screen, kind 4 posts an upload status to its page.
 */
class y_2(
    val a: Any?,
    val b: Any?,
    val c: Any?,
    val d: Any?,
    val e: Any?,
    val kind: Int,
) : Runnable {
    /** The registration screen's copy of a chosen file (kind 1): (activity, type, uri, uid, file). */
    constructor(a: Any?, b: Any?, c: Any?, d: Any?, e: Any?) : this(a, b, c, d, e, 1)

    /**
     * Kinds other than 1, 2 and 4 do nothing.
     */
    override fun run() {
        when (kind) {
            // Off the UI thread: the chosen file becomes a pending upload (read for a DNI or a
            // plate when it is such a photo), which is then queued on the UI thread. A file the
            // app took itself (the camera's) is deleted once it was read.
            1 -> {
                val activity = a as DriverRegistrationActivity
                val documentType = b as String
                try {
                    val (copy, contentType) = activity.copyToPendingUpload(documentType, c as Uri, d as String)
                    // A PDF or other non-image is queued without being read.
                    if (contentType.startsWith("image/")) {
                        // The two sets share no type, so a photo is read by at most one reader:
                        // "dni" goes to the DNI reader, "tarjeta" to the plate reader.
                        if (documentType in dniDocumentTypes) activity.recognizeDniPhoto(copy)
                        if (documentType in plateDocumentTypes) activity.recognizePlatePhoto(copy)
                    }
                    // Recognition has already finished on this thread when the upload is queued.
                    activity.runOnUiThread { activity.enqueueDocumentUpload(documentType, copy, contentType) }
                } catch (error: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(error)
                    // A failed copy or read is recorded and reported to the page as failed; the
                    // temporary file is still deleted below.
                    activity.postUploadStatus(documentType, "failed", "No pudimos usar ese archivo. Elige una foto o un PDF de menos de 8 MB.")
                } finally {
                    (e as File?)?.delete()
                }
            }
            // An upload status for the page: `window.DorravexAndroidUploadStatus({documentType,
            // status, message, preview?})`, unless the screen is going away.
            4 -> {
                val activity = a as DriverRegistrationActivity
                if (activity.isFinishing || activity.isDestroyed) return
                // org.json drops a key whose value is null, so a null message is left out of the
                // object.
                val status = JSONObject().put("documentType", b).put("status", c).put("message", d)
                if (e != null) status.put("preview", e)
                // The guard makes a page without the function ignore the status; the JSON is
                // inlined as a literal argument.
                activity.webView.evaluateJavascript("window.DorravexAndroidUploadStatus && window.DorravexAndroidUploadStatus($status);", null)
            }
            2 -> {
                val tracker = a as LiveLocationTracker
                val sample = b as PendingSample?
                val outcome = c as SendOutcome
                val previousPoint = d as GeoPoint?
                val previousSentAt = e as Long?
                tracker.sending = false
                val now = SystemClock.elapsedRealtime()
                when (outcome) {
                    // A success keeps the last sent point and time as they are and resets the
                    // backoff count.
                    SendOutcome.SENT -> tracker.retryCount = 0
                    // Nothing reached the backend, so the last sent point and time are the ones
                    // from before this attempt.
                    SendOutcome.SKIPPED -> {
                        tracker.lastSentPoint = previousPoint
                        tracker.lastSentAtMs = previousSentAt
                    }
                    // The sample is tried again after a doubling wait (2 s up to 60 s), unless a
                    // newer one is already waiting; a rate limit also holds back new samples.
                    SendOutcome.RETRYABLE, SendOutcome.RATE_LIMITED -> {
                        tracker.lastSentPoint = previousPoint
                        tracker.lastSentAtMs = previousSentAt
                        tracker.retryCount++
                        val waitMs = min(60_000L, 1_000L shl min(tracker.retryCount, 6))
                        tracker.nextAllowedAt = now + waitMs
                        if (outcome == SendOutcome.RATE_LIMITED) tracker.backoffUntil = now + waitMs
                        if (tracker.pendingSample == null) tracker.pendingSample = sample
                    }
                    // The backend takes no more live samples for this ride and mode.
                    SendOutcome.RIDE_ENDED,
                    SendOutcome.STAGE_CLOSED,
                    SendOutcome.UNSUPPORTED,
                    SendOutcome.DEVICE_REPLACED,
                    -> {
                        // With no sample, the previous rejectedKey stays as it was.
                        if (sample != null) tracker.rejectedKey = "${sample.rideId}:${sample.mode}"
                        tracker.pendingSample = null
                    }
                }
                if (tracker.stopped) return
                val pending = tracker.pendingSample ?: return
                // The next flush waits whatever nextDelayMs gives for the pending sample's mode at
                // this moment.
                tracker.scheduleFlush(tracker.nextDelayMs(pending.mode, now))
            }
        }
    }

    companion object {
        /** Photos read as an identity card (DNI, licence front) and as carrying a plate. */
        val dniDocumentTypes = setOf("dni", "licencia_frontal")
        val plateDocumentTypes = setOf("tarjeta", "vehiculo_frontal")
    }
}
