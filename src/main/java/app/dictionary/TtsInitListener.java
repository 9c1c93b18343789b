package app.dictionary;

import android.speech.tts.TextToSpeech;

/**
 * Marks the speech engine as ready once initialization succeeds and speaks any
 * request that was queued before that.
 */
public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final WordSpeaker speaker;

    public TtsInitListener(WordSpeaker speaker) {
        this.speaker = speaker;
    }

    @Override
    public final void onInit(int status) {
        boolean ready = (status == TextToSpeech.SUCCESS);
        // Any status other than SUCCESS marks the engine not ready, so no request is spoken.
        speaker.setReady(ready);
        if (ready) {
            kotlin.Pair<String, Boolean> p = speaker.getPendingRequest();
            if (p != null) {
                speaker.speak(p.getFirst(), p.getSecond());
            }
        }
        // Cleared on every outcome, so a queued request is spoken at most once and is dropped if
        // initialization fails.
        speaker.setPendingRequest(null);
    }
}
