/*
 * Routes WebView file-input requests to the registration activity, which keeps the callback and
 * shows the source chooser either now or after a 350 ms delay.
 */
package app.dorravex

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import pe.dorravex.app.DriverRegistrationActivity

class FileChooserClient(
  val activity: DriverRegistrationActivity,
) : WebChromeClient() {
  override fun onShowFileChooser(
    webView: WebView,
    filePathCallback: ValueCallback<Array<Uri>>,
    fileChooserParams: FileChooserParams,
  ): Boolean {
    // Answers any earlier unanswered request with null so that it is not left pending.
    activity.fileChooserCallback?.onReceiveValue(null)
    activity.fileChooserCallback = filePathCallback
    if (activity.pendingDocumentType != null) {
      activity.showFileSourceChooser(fileChooserParams)
    } else {
      // Deferred while no document type is pending.
      webView.postDelayed(androidx.activity.k_2(28, activity, fileChooserParams), 350)
    }
    return true
  }
}
