/*
 * Kind 1 submits a kind 2 copy of this task to a new executor with no core threads and at most one
 * thread, so the work runs off the calling thread. Any other kind writes a profile through
 * ProfileWriter, using a direct executor and no diagnostics.
 */
package app.captions

import profiles.DirectExecutor
import profiles.ProfileWriter

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class PackDownloadTask(
    val context: Context,
    val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            1 -> ThreadPoolExecutor(
                0, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue<Runnable>()
            ).execute(
                PackDownloadTask(context, 2)
            )
            else -> ProfileWriter.writeProfile(context, DirectExecutor(0), ProfileWriter.noDiagnostics, false)
        }
    }
}
