package app.dorravex

import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Text recognition failed on the front (kind 1) or back (kind 2) photo. OCR only pre-fills the
 * form, so the failure is only reported to Crashlytics.
 */
class TextRecognitionFailureListener(val kind: Int) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        FirebaseCrashlytics.getInstance().recordException(exception)
    }
}
