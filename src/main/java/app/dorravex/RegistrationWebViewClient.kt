/*
 * Drives the registration WebView of DriverRegistrationActivity. Allowed registration URLs load in
 * place, WhatsApp, tel, mailto and a few own web hosts open in other apps, and every other link is
 * blocked. A main-frame load error blanks the page and shows a retry dialog. A render-process
 * crash rebuilds the WebView twice, then finishes with an error. The first clean finished
 * registration page receives the auth token and client metadata. State such as mainFrameFailed,
 * authInjected and retryCount lives on the activity.
 */
package app.dorravex

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.Locale
import org.json.JSONObject
import pe.dorravex.app.DriverRegistrationActivity
import registration.DialogActionListener
import registration.DialogChoiceListener

class RegistrationWebViewClient(
  val activity: DriverRegistrationActivity,
  val startUrl: String,
  val authToken: String,
) : WebViewClient() {
  override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
    if (DriverRegistrationActivity.isAllowedRegistrationUrl(request.url)) return false
    val clicked = request.url
    val scheme = clicked.scheme?.lowercase(Locale.ROOT).orEmpty()
    val host = clicked.host?.lowercase(Locale.ROOT).orEmpty()
    val whatsapp = scheme == "whatsapp" || (scheme == "https" && host in setOf("wa.me", "api.whatsapp.com"))
    val functionalWeb = scheme == "https" && host in setOf("dorravex.pe", "www.dorravex.pe", "dorravex-app.web.app")
    // Returning true cancels navigation, so unlisted schemes and hosts are dropped without notice.
    if (!whatsapp && !functionalWeb && scheme != "tel" && scheme != "mailto") return true
    return try {
      val intent = Intent(Intent.ACTION_VIEW, clicked)
      if (functionalWeb) {
        // Under the Custom Tabs protocol, the session extra key marks the intent as a Custom Tab,
        // even with a null binder. The toolbar color and title visibility extras then style that
        // tab.
        intent.putExtras(Bundle().apply { putBinder("android.support.customtabs.extra.SESSION", null) })
        intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0xFF0B4A34.toInt())
        intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1)
      }
      activity.startActivity(intent)
      true
    } catch (e: Exception) {
      val message = if (whatsapp) "Instala WhatsApp para escribirnos." else "No encontramos una aplicación para abrir este enlace."
      Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
      true
    }
  }

  override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
    super.onReceivedError(view, request, error)
    // Failed subresources are ignored, and only main-frame errors count.
    if (!request.isForMainFrame) return
    activity.mainFrameFailed = true
    view.stopLoading()
    // Loading about:blank hides the WebView's built-in error page behind the dialog.
    view.loadUrl("about:blank")
    // Stops a second dialog from stacking on one that is still showing.
    if (activity.isFinishing || activity.isDestroyed || activity.activeDialog?.isShowing == true) return
    activity.activeDialog = AlertDialog.Builder(activity)
      .setTitle("No pudimos abrir tu registro")
      .setMessage("Revisa tu conexión a Internet y vuelve a intentarlo. Tu avance está guardado.")
      .setCancelable(false)
      .setPositiveButton("Reintentar", DialogActionListener(activity, startUrl, 0))
      .setNegativeButton("Salir", DialogChoiceListener(activity, 0))
      .show()
  }

  override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
    // Queues a crash-reporter task with the time elapsed since its start.
    val core = FirebaseCrashlytics.getInstance().core
    val elapsedMs = System.currentTimeMillis() - core.startTime
    core.crashlyticsWorkers.common.submit(e6.o_2(core, elapsedMs))
    activity.container?.removeView(view)
    runCatching { view.destroy() }
    val current = activity.webView
      ?: throw UninitializedPropertyAccessException("lateinit property webView has not been initialized")
    // Only a crash of the current WebView counts toward retries, and a stale view is just
    // discarded.
    if (view !== current || activity.isFinishing || activity.isDestroyed) return true
    // Pre-increment: the first and second crash rebuild the WebView, and the third finishes with
    // result 1.
    if (++activity.retryCount > 2) {
      Toast.makeText(activity, "No pudimos abrir tu registro. Vuelve a intentarlo; tu avance está guardado.", Toast.LENGTH_LONG).show()
      activity.finishWithResult(1, "error")
    } else {
      activity.setupWebView()
    }
    return true
  }

  override fun onPageFinished(view: WebView, url: String) {
    super.onPageFinished(view, url)
    // Injection happens once while authInjected stays set. It is skipped after a main-frame
    // failure and on non-registration URLs.
    if (activity.mainFrameFailed || activity.authInjected || !DriverRegistrationActivity.isAllowedRegistrationUrl(Uri.parse(url))) return
    activity.authInjected = true
    // quote makes the token a JS string literal. The JSON text below is already a valid JS object
    // literal.
    val token = JSONObject.quote(authToken)
    val meta = JSONObject()
    meta.put("clientVersionCode", 105)
    meta.put("clientVersionName", "0.28.30-field")
    val metaLiteral = meta.toString()
    // The script polls for DorravexAndroidAuth every 50 ms up to 400 times, about 20 seconds, then
    // reports a load failure.
    view.evaluateJavascript("""
      window.DorravexAndroidRegistrationMeta = $metaLiteral;
      (function connectDorravex(attempt) {
        if (typeof window.DorravexAndroidAuth === 'function') {
          window.DorravexAndroidAuth($token).catch(function(error){
            window.DorravexAndroidSecurity.registrationLoadFailed(
              error && error.message ? String(error.message) : "No pudimos recuperar tu avance."
            );
          });
          return;
        }
        if (attempt < 400) {
          setTimeout(function(){ connectDorravex(attempt + 1); }, 50);
          return;
        }
        window.DorravexAndroidSecurity.registrationLoadFailed(
          "El registro está tardando más de lo esperado."
        );
      })(0);
    """.trimIndent(), null)
  }
}
