/*
 * Posted work for a GoogleCaptionEngine. Kind 0 starts the recognizer. Any other kind, only while
 * the engine runs, cancels the current recognition, swaps in a fresh audio pipe and schedules a
 * restart 250 ms later. Any throwable, including checked ones from createPipe, leaves run
 * unchanged through rethrow.
 */
package app.captions;

import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;

public final class RecognitionStarter implements Runnable {
    public final int kind;

    public final GoogleCaptionEngine owner;

    public RecognitionStarter(GoogleCaptionEngine owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        try {
            switch (this.kind) {
                case 0:
                    this.owner.startRecognizer();
                    return;
                default:
                    if (owner.running) {
                        // Stamped before cancel so the listener ignores errors the cancel causes
                        // within the next 1500 ms.
                        owner.lastCancelTime = SystemClock.elapsedRealtime();

                        try {
                            SpeechRecognizer recognizer = owner.recognizer;
                            if (recognizer != null) {
                                recognizer.cancel();
                            }
                        } catch (Throwable throwable) {
                            kotlin.ResultKt.createFailure(throwable);
                        }
                        owner.releasePipes();
                        // Old pipes are released first. The new read end becomes audioInput, and
                        // the write end is wrapped so that closing the stream also closes its
                        // descriptor.
                        var pipe = ParcelFileDescriptor.createPipe();
                        owner.audioInput = pipe[0];
                        owner.audioOutput = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]);
                        owner.scheduleRestart(250L);
                    }
                    return;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows a checked exception (such as from createPipe) without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
