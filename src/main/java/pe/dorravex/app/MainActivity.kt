/*
 * Hosts the Capacitor bridge, registers the native plugin and restricts the WebView settings. On
 * every resume it checks the update flow saved in preferences against ApkUpdater's in-memory
 * download.
 */
package pe.dorravex.app

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView
import app.dorravex.ApkUpdater
import com.getcapacitor.BridgeActivity

open class MainActivity : BridgeActivity() {
    final override fun onCreate(savedInstanceState: Bundle?) {
        // Plugins must be added before super.onCreate, because the bridge is built there from this
        // list.
        bridgeBuilder.plugins.add(DorravexNativePlugin::class.java)
        super.onCreate(savedInstanceState)
        // Remote WebView debugging is on only when the installed app is debuggable.
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        val settings = bridge.webView.settings
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.safeBrowsingEnabled = true
        }
    }

    final override fun onResume() {
        super.onResume()
        // Code that locks the same ApkUpdater object cannot change the download state while this
        // check runs.
        synchronized(ApkUpdater) {
            val context = applicationContext
            ApkUpdater.resetIfUpdated(context)
            // While install permission is missing nothing is resumed, so a saved
            // permission_required state waits for a later resume.
            if (ApkUpdater.needsInstallPermission(context)) return
            val prefs = context.getSharedPreferences("dorravex_update_flow_v2", Context.MODE_PRIVATE)
            val apkUrl = prefs.getString("download_url", "").orEmpty()
            val fileName = prefs.getString("file_name", "").orEmpty()
            val expectedSha = prefs.getString("expected_sha", "").orEmpty()
            // A partly saved update record is ignored rather than acted on.
            if (apkUrl.isBlank() || fileName.isBlank() || expectedSha.isBlank()) return
            when (prefs.getString("update_state", "")) {
                "permission_required" -> runCatching {
                    ApkUpdater.startDownload(context, apkUrl, fileName, expectedSha)
                }.onFailure {
                    ApkUpdater.setFailed(prefs, "No pudimos iniciar la descarga. Vuelve a intentarlo.")
                }
                "pending",
                "downloading",
                "paused",
                "verifying",
                -> {
                    // If the in-memory key differs from this newline-joined triple, no download in
                    // this process matches the saved one. The flow is then marked failed so the
                    // user can retry.
                    val key = "$apkUrl\n$fileName\n$expectedSha"
                    if (ApkUpdater.activeDownloadKey != key) {
                        ApkUpdater.setFailed(
                            prefs,
                            "La descarga se interrumpió. Toca «Reintentar descarga» para continuarla.",
                        )
                    }
                }
            }
        }
    }
}
