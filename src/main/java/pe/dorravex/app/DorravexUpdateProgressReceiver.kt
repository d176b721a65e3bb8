/*
 * Shows a long toast when the download whose id is stored in shared preferences finishes, with
 * text chosen from the state that ApkUpdater reports.
 */
package pe.dorravex.app

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import app.dorravex.ApkUpdater

class DorravexUpdateProgressReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return

    val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
    val prefs = context.getSharedPreferences("dorravex_update_flow_v2", Context.MODE_PRIVATE)
    val activeDownloadId = prefs.getLong("download_id", -1L)
    // Completion broadcasts for any other download id end here without a message.
    if (activeDownloadId != downloadId) return

    val update = ApkUpdater.getStatus(context)
    // A failed state shows the stored error text; other states, or a missing error, leave the
    // message blank and show nothing.
    val message = when (update["state"]) {
      "ready_to_install" -> "Actualización lista. Regresa a Dorravex para instalarla."
      "failed" -> update["error"]?.toString().orEmpty()
      else -> ""
    }
    if (message.isNotBlank()) {
      Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
  }
}
