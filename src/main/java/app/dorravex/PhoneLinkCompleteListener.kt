/*
 * Handles the result of linking the verified phone to a user. On success it clears the shared
 * verification id and time, reloads the user and hands the outcome to DriverUserCompleteListener
 * with the same request id. On failure it posts an ok=false result carrying the code and message
 * from toUserError.
 */
package app.dorravex

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseUser
import org.json.JSONObject
import pe.dorravex.app.DriverRegistrationActivity

/**
 * Completion handler for linking the verified phone to the user; either outcome is reported to the
 * web layer under requestId.
 */
internal class PhoneLinkCompleteListener(
    private val user: FirebaseUser,
    private val activity: DriverRegistrationActivity,
    private val automatic: Boolean,
    private val requestId: String,
) : OnCompleteListener<AuthResult> {
    override fun onComplete(task: Task<AuthResult>) {
        if (task.isSuccessful) {
            // The stored verification is cleared only on success, so a failed link keeps it.
            DriverRegistrationActivity.sharedPhoneVerificationId = null
            DriverRegistrationActivity.sharedPhoneVerificationTime = 0L
            user.reload().addOnCompleteListener(
                DriverUserCompleteListener(automatic, activity, requestId)
            )
            return
        }
        val error = activity.toUserError(task.exception, automatic)
        val result = JSONObject()
            .put("ok", false)
            .put("code", error.first)
            .put("message", error.second)
        activity.postResultToWeb(requestId, result)
    }
}
