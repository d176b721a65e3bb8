/*
 * Applies the age limit to the verification id kept on the activity, on every read.
 */
package session

import pe.dorravex.app.DriverRegistrationActivity

/** The phone verification that is still pending for this process. */
object StoredPhoneVerification {
    /**
     * The shared verification id while it is less than 10 minutes (600_000 ms) old, else null; a
     * code can only be confirmed against a verification this recent.
     */
    @JvmStatic
    fun verificationId(): String? {
        val savedAt = DriverRegistrationActivity.sharedPhoneVerificationTime
        // A saved time of 0 or less means nothing was saved. For example, an id saved 599_999 ms
        // ago is returned, and at 600_000 ms null is returned.
        return DriverRegistrationActivity.sharedPhoneVerificationId?.takeIf { savedAt > 0L && System.currentTimeMillis() - savedAt < 600_000L }
    }
}
