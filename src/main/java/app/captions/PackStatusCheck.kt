/*
 * Checks whether Android can recognize speech on-device and reports a PackStatus to a callback.
 * Kind 0 creates a temporary on-device recognizer, arms a 2.5 s PackStatusTimeout on the shared
 * handler, and calls checkRecognitionSupport with a PackStatusCallback on the main executor. The
 * timeout, the support callback and the failure path all share one BooleanRef and end in
 * CaptionSupport.destroyRecognizer. Kind 1 only hands an already known status to its callback, so
 * a result can be posted as a Runnable.
 */
package app.captions

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import kotlin.jvm.internal.Ref

/**
 * Kind 0 checks the on-device English pack and reports its status; kind 1 delivers a status to its
 * callback.
 */
class PackStatusCheck(
    val kind: Int,
    val target: Any?,
    val payload: Any?
) : Runnable {

    /** Same as the primary constructor, with target and payload passed in swapped order. */
    constructor(kind: Int, payload: Any?, target: Any?, argsSwapped: Boolean) : this(kind, target, payload)

    override fun run() {
        when (kind) {
            0 -> {
                // Check whether on-device speech recognition is available and report the status.
                val context = target as Context
                val callback = payload as (PackStatus) -> Unit
                if (!SpeechRecognizer.isOnDeviceRecognitionAvailable(context)) {
                    callback.invoke(PackStatus.Unsupported)
                } else {
                    val recognizer = runCatching {
                        SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
                    }.getOrNull()
                    if (recognizer == null) {
                        callback.invoke(PackStatus.Unsupported)
                    } else {
                        // The timeout, the support callback and the catch path below all receive
                        // this one flag object, so all three see the same finished state.
                        val doneFlag = Ref.BooleanRef()
                        (CaptionSupport.handler.value as Handler)
                            .postDelayed(PackStatusTimeout(doneFlag, recognizer, callback, 0), 2500L)
                        // The timeout is armed before the check starts, so it still fires if
                        // checkRecognitionSupport never answers.
                        val failure = runCatching {
                            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "")
                            recognizer.checkRecognitionSupport(
                                intent,
                                context.mainExecutor,
                                PackStatusCallback(doneFlag, recognizer, callback)
                            )
                        }.exceptionOrNull()
                        // A throw goes to destroyRecognizer with Unsupported right away; the
                        // timeout armed above still runs later with the same flag.
                        if (failure != null) {
                            Log.w("ViwaCaptions", "pack status check threw", failure)
                            CaptionSupport.destroyRecognizer(doneFlag, recognizer, callback, PackStatus.Unsupported)
                        }
                    }
                }
            }

            1 -> (payload as (PackStatus) -> Unit).invoke(target as PackStatus)

        }
    }
}
