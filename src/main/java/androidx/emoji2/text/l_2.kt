package androidx.emoji2.text

import org.json.JSONObject
import pe.dorravex.app.DriverRegistrationActivity

/**
 * Merged runnables; [kind] selects the task. Kind 11 hands the result of a page request to
 * `window.DorravexAndroidRequestResult(requestId, result)`, unless the screen is going away.
 */
class l_2(val a: Any?, val b: Any?, val c: Any?, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            11 -> {
                val activity = a as DriverRegistrationActivity
                if (activity.isFinishing || activity.isDestroyed) return
                activity.webView.evaluateJavascript("window.DorravexAndroidRequestResult && window.DorravexAndroidRequestResult(${JSONObject.quote(b as String)}, ${c as JSONObject});", null)
            }
        }
    }
}
