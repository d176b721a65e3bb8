/*
 * Handles the two dialogs whose action needs a string, either a page address or a package name,
 * bound when the listener is built.
 */
package registration

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import pe.dorravex.app.DriverRegistrationActivity

/**
 * Dialog buttons that act on a [value], by [kind]: 0 "Reintentar" loads the registration page
 * [value] again, as a fresh load; 1 "Abrir Google Play" opens the store page of the WebView
 * package [value] and closes the screen.
 */
class DialogActionListener(val activity: DriverRegistrationActivity, val value: String, val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            0 -> {
                // Both flags are reset before the reload so the failed load's state does not carry
                // over into the new one.
                activity.mainFrameFailed = false
                activity.authInjected = false
                activity.webView.loadUrl(value)
            }
            else -> {
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$value")))
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(activity, "No encontramos Google Play en este celular.", Toast.LENGTH_LONG).show()
                }
                // The screen closes whether or not the store opened; the toast tells the driver
                // when no store app is present.
                activity.finish()
            }
        }
    }
}
