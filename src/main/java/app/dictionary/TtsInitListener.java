package app.dictionary;

import android.speech.tts.TextToSpeech;

/**
 * Marks the speech engine as ready once initialization succeeds and speaks any
 * request that was queued before that.
 */
public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final ControlHolder manager;

    public TtsInitListener(ControlHolder manager) {
        this.manager = manager;
    }

    @Override
    public final void onInit(int status) {
        boolean ready = (status == TextToSpeech.SUCCESS);
        ControlHolder m = this.manager;
        // Any status other than SUCCESS marks the engine not ready, so no request is spoken.
        m.setFlag(ready);
        if (ready) {
            kotlin.Pair p = (kotlin.Pair) m.getSecondary();
            if (p != null) {
                m.speak((String) p.getFirst(), (Boolean) p.getSecond());
            }
        }
        // Cleared on every outcome, so a queued request is spoken at most once and is dropped if
        // initialization fails.
        m.setSecondary(null);
    }
}
