package app.dorravex;

import android.content.Context;
import android.speech.tts.UtteranceProgressListener;

/**
 * Relays utterance events to OfferSpeech's handler, and onStart is ignored. Only onDone
 * passes the utterance id on. Error and stop post codes 5 and 6 without the id.
 */
public final class UtteranceListener extends UtteranceProgressListener {
    public final Context context;

    public UtteranceListener(Context context) {
        this.context = context;
    }

    @Override // android.speech.tts.UtteranceProgressListener
    public final void onDone(String utteranceId) {
        OfferSpeech.handler.post(new SpeechStopRunnable(1, this.context, utteranceId));
    }

    @Override // android.speech.tts.UtteranceProgressListener
    public final void onError(String utteranceId) {
        OfferSpeech.handler.post(new startup.StartupTask(this.context, 5));
    }

    @Override // android.speech.tts.UtteranceProgressListener
    public final void onStart(String utteranceId) {
    }

    @Override // android.speech.tts.UtteranceProgressListener
    public final void onStop(String utteranceId, boolean interrupted) {
        OfferSpeech.handler.post(new startup.StartupTask(this.context, 6));
    }
}
