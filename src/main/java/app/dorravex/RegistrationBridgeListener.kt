package app.dorravex

import android.app.Activity
import android.app.AlertDialog
import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import appcheck.AppCheckTokenBridge
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.auth.FirebaseAuth
import org.json.JSONObject
import pe.dorravex.app.DriverRegistrationActivity
import registration.DialogActionListener
import registration.DialogChoiceListener

/**
 * The registration page's native bridge (`DorravexAndroidSecurity`): each message is the JSON
 * `{method, first, second}` that the document-start script posts, dispatched to the screen.
 */
class RegistrationBridgeListener(val activity: DriverRegistrationActivity, val bridge: AppCheckTokenBridge) : WebViewCompat.WebMessageListener {
    override fun onPostMessage(view: WebView, message: WebMessageCompat, sourceOrigin: Uri, isMainFrame: Boolean, replyProxy: JavaScriptReplyProxy) {
        if (activity.isFinishing || activity.isDestroyed) return
        val request = runCatching { JSONObject(message.data.orEmpty()) }.getOrNull() ?: return
        val first = request.optString("first")
        val second = request.optString("second")
        when (request.optString("method")) {
            // A fresh App Check token for the page, with its expiry; an empty token when none came.
            "refreshAppCheckToken" -> FirebaseAppCheck.getInstance().getAppCheckToken(true).addOnCompleteListener { task ->
                val token = task.takeIf { it.isSuccessful }?.result
                activity.runOnUiThread(AppCheckResolveTask(bridge, token?.token.orEmpty(), first, token?.expireTimeMillis ?: 0L))
            }
            "startPhoneVerification" -> activity.runOnUiThread(PhoneAuthTask(bridge, first, second, 1))
            "confirmPhoneVerification" -> activity.runOnUiThread(PhoneAuthTask(bridge, first, second, 0))
            "setPendingDocumentType" -> activity.pendingDocumentType = first.trim().ifBlank { null }
            "registrationSubmitted" -> activity.finishWithResult(Activity.RESULT_OK, "submitted")
            "registrationApproved" -> activity.finishWithResult(Activity.RESULT_OK, "approved")
            // Signs out so that another account can be chosen; the caller gets "cancelled".
            "requestAccountChange" -> {
                FirebaseAuth.getInstance().signOut()
                activity.finishWithResult(Activity.RESULT_CANCELED, "cancelled")
            }
            // The page could not restore the registration: the same retry dialog as a failed load.
            "registrationLoadFailed" -> {
                if (activity.activeDialog?.isShowing == true) return
                activity.activeDialog = AlertDialog.Builder(activity)
                    .setTitle("No pudimos abrir tu registro")
                    .setMessage(first.ifBlank { "Revisa tu conexión a Internet y vuelve a intentarlo. Tu avance está guardado." })
                    .setCancelable(false)
                    .setPositiveButton("Reintentar", DialogActionListener(activity, activity.registrationPageUrl, 0))
                    .setNegativeButton("Salir", DialogChoiceListener(activity, 0))
                    .show()
            }
        }
    }
}
