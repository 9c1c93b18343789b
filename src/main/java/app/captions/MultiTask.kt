/*
 * Runs one of many small deferred actions against one target object. The kind number picks the
 * action, and each branch casts the target to the type it expects, so a kind paired with the wrong
 * target throws ClassCastException when run() is called. The actions include replaying Compose
 * hover exits, traced layout and semantics checks, player and audio housekeeping, bandwidth
 * estimator resets on network type changes, wake and Wi-Fi lock releases, batched text input
 * commands and lifecycle events. SpeechTask posts kind 17 instances to a Handler and runs another
 * directly as a sync callback. Any kind without its own branch runs the target as a ScheduledJob.
 */
package app.captions

import app.compose.lambdas.LockHolder
import app.compose.lambdas.SharedCallback

import playback.PlaybackFailure
import playback.PlayerEventSource
import playback.PlayerImpl
import playback.QueuedMessage

import audio.AudioSinkState
import audio.CodecAudioRenderer

import analytics.AnalyticsDispatcher
import analytics.EventInvoker
import analytics.ListenerCall

import bandwidth.NetworkListener

import codec.CodecCallback

import common.CommonSupport

import composeui.ComposeHostView
import composeui.SemanticsBridge

import jobs.ScheduledJob

import keyboard.KeyboardControllerHolder

import mediacore.MediaHelpers
import mediacore.NoisyAudioRunner

import mediautil.ListenerGroup
import mediautil.ListenerTask
import mediautil.Logs
import mediautil.LooperHandler
import mediautil.NetworkTypeNotifier

import pending.PendingWork

import shared.SoftKeyboard

import support.DeferredAction
import support.OneShotTask

import textinput.InputCommand
import textinput.TextInputHost

import uihost.OutOfFrameTask

import widgets.RedrawView
import widgets.RefreshTask
import widgets.StateUpdater

import android.net.wifi.WifiManager
import android.os.PowerManager
import android.os.SystemClock
import android.os.Trace
import android.speech.SpeechRecognizer
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.media3.decoder.ffmpeg.FfmpegAudioRenderer

import app.rive.core.CommandQueue

import java.util.Locale

/**
 * The class never checks that kind and target match; the cast inside the chosen branch is the only
 * check.
 */
class MultiTask(
    val kind: Int,
    val target: Any?,
) : Runnable {

    /**
     * Fixes kind 10 with the source as target.
     */
    constructor(source: PlayerEventSource, marker: Int) : this(10, source)

    /**
     * Fixes kind 11 with the message itself as target, so run() goes through deliverMessage.
     */
    constructor(source: PlayerEventSource, message: QueuedMessage) : this(11, message)

    private fun releaseWakeLock() {
        val holder = target as LockHolder
        // Releasing under the holder's monitor orders this release with any other code that
        // synchronizes on the same holder; a null lock makes it a no-op.
        synchronized(holder) {
            (holder.lock as PowerManager.WakeLock?)?.release()
        }
    }

    private fun releaseWifiLock() {
        val holder = target as LockHolder
        synchronized(holder) {
            (holder.lock as WifiManager.WifiLock?)?.release()
        }
    }

    private fun deliverMessage() {
        val message = target as QueuedMessage
        // A PlaybackFailure from the recipient is logged and rethrown wrapped in a
        // RuntimeException. By then the finally block has already marked the message processed.
        try {
            synchronized(message) { }
            try {
                message.recipient.handleMessage(message.type, message.payload)
            } finally {
                // The processed flag is set whether handleMessage returns or throws.
                message.markProcessed(true)
            }
        } catch (failure: PlaybackFailure) {
            Logs.error(
                "ExoPlayerImplInternal", "Unexpected error delivering message on external thread.",
                failure
            )
            throw RuntimeException(failure)
        }
    }

    private fun releaseCounter() {
        val callback = target as CodecCallback
        // The decrement and the comparison happen under callback.lock, so concurrent runs see a
        // consistent count; once shutDown is set, nothing changes.
        synchronized(callback.lock) {
            if (callback.shutDown)
                return
            // Example: with two flushes pending, the first run leaves 1 and returns, and the
            // second reaches 0 and calls flushInternal. A further run would reach -1 and records
            // an IllegalStateException instead.
            val pending = --callback.pendingFlushCount
            when {
                pending > 0L -> return
                pending < 0L -> {
                    callback.setInternalException(IllegalStateException())
                    return
                }
                else -> {
                    callback.flushInternal()
                    return
                }
            }
        }
    }

    override fun run() {
        when (kind) {
            2 -> {
                val view = target as ComposeHostView
                // The flag is cleared before the event is checked, so it stays cleared even when
                // the throw below fires.
                view.hoverExitReceived = false
                val event = view.previousMotionEvent!!
                // 10 is MotionEvent.ACTION_HOVER_EXIT. The stored event is replayed only while it
                // is still a hover exit, and the !! above throws if no event was stored.
                if (event.actionMasked == 10) {
                    view.sendMotionEvent(event)
                } else {
                    throw IllegalStateException("The ACTION_HOVER_EXIT event was not cleared.")
                }
            }
            3 -> {
                val task = target as OutOfFrameTask
                // The finally block ends the trace section even if the task throws, which keeps
                // begin and end paired on this thread.
                Trace.beginSection("AndroidOwner:outOfFrameExecutor")
                try {
                    task.invoke()
                } finally {
                    Trace.endSection()
                }
            }
            4 -> {
                val bridge = target as SemanticsBridge
                Trace.beginSection("measureAndLayout")
                try {
                    bridge.view.measureAndLayout(true)
                } finally {
                    Trace.endSection()
                }
                Trace.beginSection("checkForSemanticsChanges")
                try {
                    bridge.checkForSemanticsChanges()
                } finally {
                    Trace.endSection()
                }
                // The flag is reset only after both traced steps return; if either one throws, it
                // stays true.
                bridge.checkingForSemanticsChanges = false
            }
            5 -> {
                val runner = target as NoisyAudioRunner
                // The player call, with arguments 3 and false, happens only while the receiver is
                // still registered.
                if (runner.manager.receiverRegistered)
                    runner.listener.player.updatePlayWhenReady(3, false)
            }
            6 -> {
                val notifier = target as NetworkTypeNotifier
                // get() can return null, and then this run does nothing.
                val listener = notifier.listenerRef.get() as NetworkListener?
                if (listener != null) {
                    val networkType = notifier.observer.networkType()
                    val estimator = listener.estimator
                    synchronized(estimator) {
                        val previousType = estimator.networkType
                        // A reset happens only when no type is stored yet (0) or the estimator
                        // resets on changes, and only when the type differs or no country code has
                        // been chosen yet.
                        if ((previousType == 0 || estimator.resetOnNetworkTypeChange) &&
                            (previousType != networkType || estimator.countryCode == null)
                        ) {
                            estimator.networkType = networkType
                            // For types 0, 1 and 8, only the stored type changes. The country,
                            // estimate, sample and percentile state are left as they were.
                            if (networkType != 1 && networkType != 0 && networkType != 8) {
                                if (estimator.countryCode == null) {
                                    // Prefer the network's country, else the default locale's.
                                    val context = estimator.context
                                    val telephony =
                                        context?.getSystemService("phone") as TelephonyManager?
                                    val networkCountryIso = telephony?.networkCountryIso
                                    val countryCode =
                                        if (telephony != null && !TextUtils.isEmpty(networkCountryIso)) {
                                            CommonSupport.upperInvariant(networkCountryIso)
                                        } else {
                                            CommonSupport.upperInvariant(Locale.getDefault().country)
                                        }
                                    estimator.countryCode = countryCode
                                }
                                estimator.bitrateEstimate =
                                    estimator.initialBitrateEstimate(networkType)
                                val elapsedRealtime = SystemClock.elapsedRealtime()
                                // Elapsed time is measured only while streamCount is above 0;
                                // otherwise the sample is reported as 0 ms.
                                val sampleElapsedMs =
                                    if (estimator.streamCount > 0) {
                                        (elapsedRealtime - estimator.sampleStartTimeMs).toInt()
                                    } else {
                                        0
                                    }
                                // The partial sample is reported before its counters are zeroed
                                // below, so bytes counted under the old type are passed on
                                // together with the new estimate.
                                estimator.notifyBandwidthSample(
                                    estimator.sampleBytesTransferred, sampleElapsedMs,
                                    estimator.bitrateEstimate
                                )
                                estimator.sampleStartTimeMs = elapsedRealtime
                                estimator.sampleBytesTransferred = 0L
                                estimator.totalBytesTransferred = 0L
                                estimator.totalElapsedTimeMs = 0L
                                // Clearing the samples and resetting sortOrder, nextSampleIndex
                                // and totalWeight makes the percentile set start over for the new
                                // type.
                                val percentiles = estimator.percentiles
                                percentiles.samples.clear()
                                percentiles.sortOrder = -1
                                percentiles.nextSampleIndex = 0
                                percentiles.totalWeight = 0
                            }
                        }
                    }
                }
            }
            7 -> releaseWakeLock()
            8 -> releaseWifiLock()
            9 -> {
                val player = target as PlayerImpl
                val state = player.audioSessionState
                val generateAudioSessionId =
                    MediaHelpers.audioManager(player.context).generateAudioSessionId()
                // A result of -1 (AudioManager.ERROR) is stored and passed on as 0.
                val value = if (generateAudioSessionId == -1) 0 else generateAudioSessionId
                state.audioSessionId = value
                val update = ListenerTask(state, value, 0)
                val looperHandler = state.handler as LooperHandler
                // The update is posted only while the handler's looper thread is alive, so nothing
                // is queued to a thread that has finished.
                if (looperHandler.handler.looper.thread.isAlive)
                    looperHandler.post(update)
            }
            10 -> {
                val dispatcher = (target as PlayerEventSource).analytics
                dispatcher.sendEvent(dispatcher.eventTime(), 1034, EventInvoker(2))
            }
            11 -> deliverMessage()
            12 -> {
                val dispatcher = target as AnalyticsDispatcher
                dispatcher.sendEvent(dispatcher.eventTime(), 1028, EventInvoker(17))
                // The listeners are released only after event 1028 has been sent, so that event
                // still reaches them.
                dispatcher.listeners.release()
            }
            13 -> (target as StateUpdater).update(false)
            14 -> (target as RefreshTask).refresh()
            15 -> (target as RedrawView).invalidate()
            16 -> PendingWork.runPending(target as PendingWork)
            17 -> (target as ListenerGroup).send(-1, ListenerCall(6))
            18 -> {
                val sink = target as AudioSinkState
                // The renderer is flagged, and the counter reset, only once at least 300000 µs
                // (0.3 s) of skipped silence has built up; smaller amounts keep accumulating.
                if (sink.accumulatedSkippedSilenceUs >= 300000L) {
                    val listener = sink.listener
                    // Listener kind 15 carries an FfmpegAudioRenderer; every other kind is cast to
                    // CodecAudioRenderer.
                    when (listener.kind) {
                        15 -> (listener.payload as FfmpegAudioRenderer).hasPendingReportedSkippedSilence = true
                        else -> (listener.payload as CodecAudioRenderer).hasPendingReportedSkippedSilence = true
                    }
                    sink.accumulatedSkippedSilenceUs = 0L
                }
            }
            19 -> (target as SharedCallback).dispatch()
            20 -> {
                val host = target as TextInputHost
                val inputMethods = host.inputMethods
                // frameRequest is cleared before the queue is read, so it is null even after the
                // early return below.
                host.frameRequest = null
                val commands = host.commandQueue
                val view = host.view
                // Another focused text editor owns the keyboard, so the queued commands are dropped.
                if (!view.isFocused) {
                    val focused = view.rootView.findFocus()
                    if (focused != null && focused.onCheckIsTextEditor()) {
                        commands.clear()
                        return
                    }
                }
                val content = commands.content
                val size = commands.size
                var startInput: Boolean? = null
                var showKeyboard: Boolean? = null
                // Commands fold in order into two tri-state flags, where null means no command set
                // that flag. Example: ordinal 0 followed by the 2/3 command that is not
                // ShowKeyboard ends with startInput true and showKeyboard false. Ordinal 1
                // followed by ShowKeyboard leaves both flags false, because show and hide commands
                // are ignored after ordinal 1.
                for (i in 0 until size) {
                    val command = content[i] as InputCommand
                    when (command.ordinal) {
                        0 -> {
                            startInput = true
                            showKeyboard = true
                        }
                        1 -> {
                            startInput = false
                            showKeyboard = false
                        }
                        2, 3 -> {
                            if (startInput != false) {
                                showKeyboard = command == InputCommand.ShowKeyboard
                            }
                        }
                        else -> throw NoWhenBranchMatchedException()
                    }
                }
                commands.clear()
                // A started input is restarted before the keyboard is shown, while a stopped input
                // is restarted only after the keyboard is hidden. That ordering is why
                // restartInput appears twice.
                if (startInput == true) {
                    ((inputMethods.lazyManager as Lazy<*>).value as InputMethodManager)
                        .restartInput(inputMethods.view as View)
                }
                if (showKeyboard != null) {
                    if (showKeyboard) {
                        ((inputMethods.keyboardController as KeyboardControllerHolder).controller as SoftKeyboard).show()
                    } else {
                        ((inputMethods.keyboardController as KeyboardControllerHolder).controller as SoftKeyboard).hide()
                    }
                }
                if (startInput == false) {
                    ((inputMethods.lazyManager as Lazy<*>).value as InputMethodManager)
                        .restartInput(inputMethods.view as View)
                }
            }
            21 -> releaseCounter()
            22 -> {
                val owner = target as androidx.lifecycle.C_2
                val registry = owner.o
                // ON_PAUSE is passed only when k is 0, and that branch sets l. ON_STOP
                // additionally needs j to be 0 and l to be true, and m is set only after ON_STOP
                // is passed.
                if (owner.k == 0) {
                    owner.l = true
                    registry.e(androidx.lifecycle.n_2.ON_PAUSE)
                }
                if (owner.j == 0 && owner.l) {
                    registry.e(androidx.lifecycle.n_2.ON_STOP)
                    owner.m = true
                }
            }
            23 -> (target as androidx.media3.exoplayer.video.d_2).h.h()
            24 -> {
                val counter = target as androidx.media3.exoplayer.video.t_2
                counter.m--
            }
            25 -> {
                val sampler = target as androidx.media3.exoplayer.video.B_2
                sampler.j.postVsyncCallback(sampler)
            }
            26 -> CommandQueue.c(target as CommandQueue)
            27 -> DeferredAction.execute(target as DeferredAction)
            28 -> {
                val task = target as OneShotTask
                // The action is cleared after it runs, so a repeated run() does nothing until a
                // new action is set. If the action throws, it is not cleared.
                task.action?.run()
                task.action = null
            }
            else -> ScheduledJob.runNow(target as ScheduledJob)
        }
    }
}
