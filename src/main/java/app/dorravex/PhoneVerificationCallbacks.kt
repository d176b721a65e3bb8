/*
 * Relays Firebase phone-verification events for one web request, identified by requestId, back to
 * the registration activity. When a code is sent, it stores the verification id, resend token and
 * number on the activity, plus the id and send time in shared fields, and reports codeSent.
 * Automatic completion links the credential. Failure posts the mapped error code and message with
 * ok set to false.
 */
package app.dorravex

import com.google.firebase.FirebaseException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import org.json.JSONObject
import pe.dorravex.app.DriverRegistrationActivity

class PhoneVerificationCallbacks(
  val activity: DriverRegistrationActivity,
  val requestId: String,
  val phoneNumber: String,
) : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
  override fun onCodeSent(
    verificationId: String,
    token: PhoneAuthProvider.ForceResendingToken,
  ) {
    activity.pendingPhoneVerificationId = verificationId
    activity.forceResendingToken = token
    activity.pendingPhoneNumber = phoneNumber
    // Also stored on the class with the send time, not only on this activity instance.
    DriverRegistrationActivity.sharedPhoneVerificationId = verificationId
    DriverRegistrationActivity.sharedPhoneVerificationTime = System.currentTimeMillis()
    activity.postResultToWeb(
      requestId,
      JSONObject()
        .put("ok", true)
        .put("verified", false)
        .put("codeSent", true),
    )
  }

  override fun onVerificationCompleted(
    credential: PhoneAuthCredential,
  ) {
    activity.linkPhoneCredential(requestId, credential, true)
  }

  override fun onVerificationFailed(
    exception: FirebaseException,
  ) {
    val error = activity.toUserError(exception)
    activity.postResultToWeb(
      requestId,
      JSONObject()
        .put("ok", false)
        .put("code", error.first)
        .put("message", error.second),
    )
  }
}
