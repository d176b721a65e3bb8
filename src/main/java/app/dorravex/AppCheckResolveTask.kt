/*
 * Runs one of two jobs, picked by the constructor used. Mode 0 holds a bridge and passes a token,
 * a data string and a timestamp to a JavaScript callback in the bridge activity's WebView. Mode 1
 * holds a Context and either speaks an offer through OfferSpeech or stores it with its deadline.
 * Both modes share the same fields, so token, data and timestampMs mean different things per mode.
 */
package app.dorravex

import android.content.Context
import appcheck.AppCheckTokenBridge
import org.json.JSONObject

class AppCheckResolveTask : Runnable {
  val mode: Int
  val target: Any
  val token: String
  val data: String
  val timestampMs: Long

  constructor(bridge: AppCheckTokenBridge, token: String, data: String, timestampMs: Long) {
    this.mode = 0
    this.target = bridge
    this.token = token
    this.data = data
    this.timestampMs = timestampMs
  }

  constructor(context: Context, offerId: String, deadlineMs: Long, spokenText: String) {
    this.mode = 1
    this.target = context
    this.token = offerId
    this.data = spokenText
    this.timestampMs = deadlineMs
  }

  override fun run() {
  when (mode) {
    0 -> {
    val activity = (target as AppCheckTokenBridge).activity
    if (activity.isFinishing || activity.isDestroyed) return
    // JSONObject.quote turns both strings into JS string literals, and the && guard skips the call
    // when the page never defined the callback.
    activity.webView?.evaluateJavascript("window.DorravexAndroidAppCheckResolve && window.DorravexAndroidAppCheckResolve(${JSONObject.quote(token)},${JSONObject.quote(data)},$timestampMs);", null)
    }
    else -> {
    val context = target as Context
    // Stale work is dropped when speech is off, this offer id is already the current speech, or
    // the deadline has passed.
    if (!OfferSpeech.isEnabled(context) || OfferSpeech.speechId == token || System.currentTimeMillis() >= timestampMs) return
    if (OfferSpeech.tts != null && OfferSpeech.focusHeld) {
      OfferSpeech.speakOffer(context, token, data)
    } else {
      // Speech is not ready yet: keep the offer and its deadline for later.
      OfferSpeech.offerResult = Pair(token, data)
      OfferSpeech.deadlineMs = timestampMs
      OfferSpeech.postOffer(context, null)
    }
    }
  }
  }
}
