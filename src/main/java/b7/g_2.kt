package b7

import android.content.Context
import app.dorravex.OfferSpeech

/** The app's TextToSpeech init step, posted by TtsInitListener: hands the status to OfferSpeech. */
class g_2(private val context: Context, private val status: Int) : Runnable {
    override fun run() {
        OfferSpeech.postOffer(context, status)
    }
}
