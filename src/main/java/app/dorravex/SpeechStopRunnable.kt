/*
 * Releases OfferSpeech state for one tag when run. Kind 0 clears matching state and stops speech;
 * any other kind only clears a matching offer speech id, and it always abandons focus.
 */
package app.dorravex

import android.content.Context

class SpeechStopRunnable(private val kind: Int, val context: Context, val tag: String?) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val speech = OfferSpeech
                // The offer result and the active speech are cleared independently. Speech stops
                // and focus is given up only when the tag equals the current speechId.
                if (speech.offerResult?.first == tag) speech.offerResult = null
                if (speech.speechId == tag) {
                    speech.speechId = null
                    speech.tts?.stop()
                    speech.abandonFocus(context.applicationContext)
                }
            }

            else -> {
                val speech = OfferSpeech
                // The tag is compared with offer_ plus speechId, so offer_42 matches speechId 42.
                // Focus is abandoned whether or not it matched.
                if (tag != null && tag == "offer_${speech.speechId}") {
                    speech.speechId = null
                }
                speech.abandonFocus(context)
            }
        }
    }
}
