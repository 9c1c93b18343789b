/*
 * Turns Android SpeechRecognizer callbacks into caption text and into restart or give-up decisions
 * on a GoogleCaptionEngine, and keeps no state of its own. Partial results push non-final text
 * through the owner's textUpdater. Final results push final text, clear both failure counters and
 * restart at once. onError sorts each code into an immediate or delayed restart, a counted retry,
 * or giveUp with a RecognitionError. The owner's errorCount, busyCount, lastCancelTime and
 * recognizer are read and written here and shared with the code that cancels and restarts the
 * recognizer.
 */
package app.captions;

import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;

/**
 * Every callback that signals recognizer activity cancels the owner's watchdog.
 */
public final class CaptionRecognitionListener implements RecognitionListener {
    /**
     * All mutable state this listener uses lives on this engine.
     */
    public final GoogleCaptionEngine owner;

    public CaptionRecognitionListener(GoogleCaptionEngine owner) {
        this.owner = owner;
    }

    @Override
    public final void onReadyForSpeech(Bundle params) {
        GoogleCaptionEngine.cancelWatchdog(owner);
        // onReady fires only once until readyNotified is cleared elsewhere, not on every
        // onReadyForSpeech.
        if (!owner.readyNotified) {
            owner.readyNotified = true;
            owner.onReady.invoke();
        }
    }

    @Override
    public final void onBeginningOfSpeech() {
        GoogleCaptionEngine.cancelWatchdog(owner);
    }

    @Override
    public final void onRmsChanged(float rmsdB) {
        GoogleCaptionEngine.cancelWatchdog(owner);
    }

    @Override
    public final void onBufferReceived(byte[] buffer) {
    }

    @Override
    public final void onEndOfSpeech() {
    }

    @Override
    public final void onResults(Bundle bundle) {
        ArrayList<String> stringArrayList;
        String first;
        // A null bundle, a missing list or an empty list all end as the empty string; only the
        // first hypothesis is used, and it is trimmed.
        if (bundle != null && (stringArrayList = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)) != null) {
            first = kotlin.collections.CollectionsKt.firstOrNull(stringArrayList);
        } else {
            first = null;
        }
        if (first == null) {
            first = "";
        }
        String text = kotlin.text.StringsKt.trim(first).toString();
        GoogleCaptionEngine.cancelWatchdog(owner);
        // Empty text is not shown, yet the counters still reset and listening still restarts.
        if (text.length() > 0) {
            // Text that arrives after the owner stopped running is dropped.
            if (this.owner.running) {
                this.owner.textUpdater.invoke(text, true);
            }
        }
        owner.errorCount = 0;
        owner.busyCount = 0;
        // Zero delay, so listening resumes right after each final result.
        owner.scheduleRestart(0L);
    }

    @Override
    public final void onPartialResults(Bundle bundle) {
        ArrayList<String> stringArrayList;
        String first;
        if (bundle != null && (stringArrayList = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)) != null) {
            first = kotlin.collections.CollectionsKt.firstOrNull(stringArrayList);
        } else {
            first = null;
        }
        if (first == null) {
            first = "";
        }
        String text = kotlin.text.StringsKt.trim(first).toString();
        GoogleCaptionEngine.cancelWatchdog(owner);
        // Partial text clears errorCount but not busyCount, and it schedules no restart.
        if (text.length() > 0) {
            if (this.owner.running) {
                owner.errorCount = 0;
                owner.textUpdater.invoke(text, false);
            }
        }
    }

    @Override
    public final void onEvent(int eventType, Bundle params) {
    }

    @Override
    public final void onError(int error) {
        // Recorded before any filtering, so codes ignored below are still kept as the last error.
        owner.lastErrorCode = error;
        // busyCount counts only consecutive ERROR_RECOGNIZER_BUSY errors; any other code resets it.
        if (error != SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
            owner.busyCount = 0;
        }
        int recentCancel;
        // recentCancel is 1 when lastCancelTime was set less than 1500 ms ago, either by the busy
        // path below or by RecognitionStarter.
        if (SystemClock.elapsedRealtime() - owner.lastCancelTime < 1500L) {
            recentCancel = 1;
        } else {
            recentCancel = 0;
        }
        // ERROR_SERVER_DISCONNECTED is handled before the recent-cancel filter. Errors caused by a
        // recent cancel do not count, and the fifth counted one gives up. The recognizer is destroyed
        // and restarted after errorCount × 300 + 400 ms: 1 gives 700 ms, 4 gives 1600 ms.
        if (error == SpeechRecognizer.ERROR_SERVER_DISCONNECTED) {
            if (recentCancel == 0) {
                owner.errorCount = owner.errorCount + 1;
            }
            if (owner.errorCount >= 5) {
                owner.giveUp(RecognitionError.Unusable);
                return;
            }

            try {
                SpeechRecognizer recognizer = owner.recognizer;
                if (recognizer != null) {
                    // Failures from destroy are swallowed; the field is then cleared so no later
                    // code reaches the destroyed recognizer through it.
                    recognizer.destroy();
                }
            } catch (Throwable throwable) {
                kotlin.ResultKt.createFailure(throwable);
            }
            owner.recognizer = null;
            owner.scheduleRestart(owner.errorCount * 300L + 400L);
            return;
        }
        // Errors caused by our own recent cancel are ignored unless listed.
        if (recentCancel != 0 && error != SpeechRecognizer.ERROR_RECOGNIZER_BUSY && !GoogleCaptionEngine.giveUpErrorCodes.contains(error)) {
            return;
        }
        switch (error) {
            case SpeechRecognizer.ERROR_CLIENT:
                // Client errors are not counted; retry after 150 ms.
                owner.scheduleRestart(150L);
                return;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
            case SpeechRecognizer.ERROR_NO_MATCH:
                // Timeout and no-match count as no failure: errorCount clears and listening
                // restarts at once.
                owner.errorCount = 0;
                owner.scheduleRestart(0L);
                return;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                // Eight consecutive busy errors give up, while the seventh still retries.
                // lastCancelTime is stamped before cancel so that errors the cancel provokes
                // within 1500 ms are filtered above.
                var now = owner.busyCount + 1;
                owner.busyCount = now;
                if (now >= 8) {
                    owner.giveUp(RecognitionError.Unusable);
                    return;
                }
                owner.lastCancelTime = SystemClock.elapsedRealtime();

                try {
                    SpeechRecognizer recognizer = owner.recognizer;
                    if (recognizer != null) {
                        recognizer.cancel();
                    }
                } catch (Throwable throwable) {
                    kotlin.ResultKt.createFailure(throwable);
                }
                owner.scheduleRestart(300L);
                return;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                owner.giveUp(RecognitionError.NoPermission);
                return;
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                owner.giveUp(RecognitionError.NoLanguage);
                return;
            default:
                // Unlisted codes share errorCount with the disconnect path and back off by
                // errorCount × 600 ms: 1 gives 600 ms and 4 gives 2400 ms, and the fifth gives up.
                Log.w("PlayerCaptions", "recognizer error " + error);
                var now2 = owner.errorCount + 1;
                owner.errorCount = now2;
                if (now2 >= 5) {
                    owner.giveUp(RecognitionError.Unusable);
                    return;
                }
                owner.scheduleRestart(now2 * 600L);
                return;
        }
    }
}
