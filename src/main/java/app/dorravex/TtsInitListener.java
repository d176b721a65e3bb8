/*
 * Posts the TextToSpeech init status and stored context to OfferSpeech.handler as a TtsInitTask,
 * rather than handling the status inside the callback.
 */
package app.dorravex;

import android.content.Context;
import android.speech.tts.TextToSpeech;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final Context context;

    public TtsInitListener(Context context) {
        this.context = context;
    }

    @Override // android.speech.tts.TextToSpeech.OnInitListener
    public final void onInit(int status) {
        OfferSpeech.handler.post(new TtsInitTask(this.context, status));
    }
}
