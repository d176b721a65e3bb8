package app.dorravex

import android.content.Context

/** The app's TextToSpeech init step, posted by TtsInitListener: hands the status to OfferSpeech. */
class TtsInitTask(private val context: Context, private val status: Int) : Runnable {
    override fun run() {
        OfferSpeech.postOffer(context, status)
    }
}
