/*
 * Runs one of two phone-auth steps for the bridge activity. Mode 0 checks that a code was
 * requested and that the input is exactly six digits, then hands a PhoneAuthCredential to
 * linkPhoneCredential. Otherwise it posts an error JSON to the web page under requestId. Any other
 * mode starts SMS verification for a number in +51 9xxxxxxxx form, with a 60-second auto-retrieval
 * timeout and PhoneVerificationCallbacks receiving the outcome.
 */
package app.dorravex

import appcheck.AppCheckTokenBridge
import com.google.android.gms.common.internal.Preconditions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import session.StoredPhoneVerification
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import org.json.JSONObject

class PhoneAuthTask(
  val bridge: AppCheckTokenBridge,
  val requestId: String,
  val value: String,
  val mode: Int,
) : Runnable {
  override fun run() {
    when (mode) {
      0 -> {
    val activity = bridge.activity
    // The activity's in-memory verification id wins, and the stored one is the fallback.
    val verificationId = activity.pendingPhoneVerificationId ?: StoredPhoneVerification.verificationId()
    // requestId must be 1 to 80 characters. A null or blank verification id means no code was
    // requested yet.
    if (requestId.length !in 1..80 || verificationId == null || verificationId.isBlank()) {
      val raw = JSONObject().put("ok", false).put("code", "auth/code-not-requested").put("message", "Solicita un código antes de continuar.")
      activity.postResultToWeb(requestId, raw)
      return
    }
    if (!Pattern.compile("^\\d{6}$").matcher(value).matches()) {
      val raw = JSONObject().put("ok", false).put("code", "auth/missing-code").put("message", "Escribe los 6 dígitos del código que te llegó por SMS.")
      activity.postResultToWeb(requestId, raw)
      return
    }
    activity.linkPhoneCredential(requestId, PhoneAuthCredential(verificationId, value, null, null, true), false)
      }
      else -> {
    val activity = bridge.activity
    // Accepts only +51 followed by 9 and eight more digits, such as +51912345678. Bad input
    // returns with no result posted to the page.
    if (requestId.length !in 1..80 || !Pattern.compile("^\\+519\\d{8}$").matcher(value).matches()) return
    val callbacks = PhoneVerificationCallbacks(activity, requestId, value)
    val auth = FirebaseAuth.getInstance()
    Preconditions.checkNotNull(auth)
    val unit = TimeUnit.SECONDS
    // Converting 60 seconds to seconds gives 60, which passes the 0 to 120 range check below.
    val timeoutSeconds = unit.convert(60L, unit)
    // The resend token is only reused for the number it was issued for.
    val resendToken = if (value == activity.pendingPhoneNumber) activity.forceResendingToken else null
    val executor: Executor = auth.w
    if (timeoutSeconds < 0L || timeoutSeconds > 120L) {
      throw IllegalArgumentException("We only support 0-120 seconds for sms-auto-retrieval timeout")
    }
    Preconditions.checkNotEmpty(value, "The given phoneNumber is empty. Please set a non-empty phone number with #setPhoneNumber()")
    PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions(auth, timeoutSeconds, callbacks, executor, value, activity, resendToken))
      }
    }
  }
}
