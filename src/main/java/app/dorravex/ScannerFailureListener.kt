/*
 * Handles a task failure in one of two modes. Mode 0 passes the user, the cleanup task and the
 * exception to DorravexNativePlugin.failDiscardUnverifiedAccount. Any other mode shows a dialog
 * offering a normal photo or an existing file in place of the scanner.
 */
package app.dorravex

import android.app.AlertDialog
import android.webkit.WebChromeClient
import com.google.android.gms.tasks.OnFailureListener
import app.work.ConnectivityCleanupTask
import com.google.firebase.auth.FirebaseUser
import pe.dorravex.app.DorravexNativePlugin
import pe.dorravex.app.DriverRegistrationActivity
import registration.DialogCancelListener
import registration.DialogChoiceListener

class ScannerFailureListener(
  val mode: Int,
  val owner: Any,
  val fileChooserParams: Any,
) : OnFailureListener {
  override fun onFailure(exception: Exception) {
    when (mode) {
      0 -> DorravexNativePlugin.failDiscardUnverifiedAccount(owner as FirebaseUser, fileChooserParams as ConnectivityCleanupTask, exception)
      else -> {
    // owner and fileChooserParams are untyped, so a value that does not match the mode fails at
    // these casts.
    val activity = owner as DriverRegistrationActivity
    val params = fileChooserParams as WebChromeClient.FileChooserParams
        AlertDialog.Builder(activity)
          .setTitle("El escáner no está disponible")
          .setMessage("Puedes completar este paso con la cámara normal o con un archivo que ya tengas.")
          .setPositiveButton("Tomar una foto", DialogChoiceListener(activity, 4))
          .setNegativeButton("Elegir archivo", FileChooserClickListener(activity, params, 1))
          .setOnCancelListener(DialogCancelListener(activity, 3))
          .show()
      }
    }
  }
}
