/*
 * Runs one of five deferred actions chosen by kind, with first, second and third cast to the types
 * that kind expects. The actions start a floating text toolbar, rebuild the media period queue
 * held for analytics, join a SurfaceView's root surface to a sync group, flush and release an
 * AudioTrack, or load emoji font metadata on a given executor. Cleanup sits in finally and catch
 * blocks, so the shared release count and the executor are handled even when the main step throws.
 */
package app.captions

import app.compose.lambdas.SharedCallback

import analytics.SurfaceHelpers

import audio.AudioTrackReleaser

import checks.Checks

import common.CommonSupport

import emojiinit.EmojiLoaderTask

import emojiload.FontMetadataLoader
import emojiload.LoadCallback
import emojiload.MetadataLoader

import immutables.FrozenList
import immutables.FrozenListBuilder

import mediasource.MediaPeriodKey

import mediautil.ListenerGroup

import playback.PlayerImpl
import playback.QueueUpdater

import shared.TimelinePeriod

import support.FontConfigs

import surfaces.SurfaceSyncFactory

import toolbar.FloatingModeCallback
import toolbar.TextToolbarHost
import toolbar.ToolbarMenu
import toolbar.ToolbarSession

import tracking.PeriodQueueTracker

import transactions.Transactions

import android.media.AudioTrack
import android.os.Handler
import android.speech.SpeechRecognizer
import android.util.Log
import android.view.ActionMode
import android.view.AttachedSurfaceControl
import android.view.SurfaceView
import android.window.SurfaceSyncGroup

import kotlin.jvm.internal.Ref

import java.util.concurrent.ThreadPoolExecutor

class SpeechTask(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int,
) : Runnable {

    private fun releaseAudioTrack() {
        val track = first as AudioTrack
        val handler = second as Handler
        val listeners = third as ListenerGroup
        // Even if flush or release throws, the finally block still posts kind 17 to the listener
        // group and decrements the shared pending count.
        try {
            track.flush()
            track.release()
        } finally {
            if (handler.looper.thread.isAlive) {
                handler.post(MultiTask(17, listeners))
            }
            synchronized(AudioTrackReleaser.lock) {
                // The release executor is shut down once the last pending release finishes.
                if (--AudioTrackReleaser.pendingReleaseCount == 0) {
                    AudioTrackReleaser.releaseExecutor!!.shutdown()
                    AudioTrackReleaser.releaseExecutor = null
                }
            }
        }
    }

    override fun run() {
        when (kind) {
            1 -> {
                val host = first as TextToolbarHost
                val menu = second as ToolbarMenu
                val session = third as ToolbarSession
                // 1 is ActionMode.TYPE_FLOATING. A null result means no mode was started, so the
                // session is closed.
                val mode: ActionMode? = host.view.startActionMode(FloatingModeCallback(menu), 1)
                host.actionMode = mode
                if (mode == null) {
                    session.close()
                }
            }
            2 -> {
                val updater = first as QueueUpdater
                val builder = second as FrozenListBuilder
                val readingPeriod = third as MediaPeriodKey?
                val dispatcher = updater.analytics
                val queue = builder.build()
                val tracker = dispatcher.queueTracker
                val player = dispatcher.player
                // The tracker keeps its own copy of the built list. When the list is not empty,
                // its first entry becomes the playing period and readingPeriod must be non-null,
                // or !! throws.
                tracker.queue = FrozenList.copyOf(queue)
                if (!queue.isEmpty()) {
                    tracker.playingPeriod = queue[0] as MediaPeriodKey
                    tracker.readingPeriod = readingPeriod!!
                }
                // currentPeriod is computed from the new queue only when it is unset, while the
                // timelines are refreshed on every run.
                if (tracker.currentPeriod == null) {
                    tracker.currentPeriod = PeriodQueueTracker.findCurrentPeriod(
                        player, tracker.queue as FrozenList,
                        tracker.playingPeriod as MediaPeriodKey?, tracker.period as TimelinePeriod
                    )
                }
                tracker.updateTimelines((player as PlayerImpl).currentTimeline())
            }
            3 -> {
                val callback = first as SharedCallback
                val surfaceView = second as SurfaceView
                val onSynced = third as MultiTask
                val rootSurfaceControl: AttachedSurfaceControl? = surfaceView.rootSurfaceControl
                // When the view has no root surface control, nothing happens, and onSynced does
                // not run.
                if (rootSurfaceControl != null) {
                    val group: SurfaceSyncGroup = SurfaceSyncFactory.newGroup()
                    callback.payload = group
                    // checkState throws if add reports failure. onSynced runs only after the root
                    // control has joined the group, and the draw transaction is applied last.
                    Checks.checkState(group.add(rootSurfaceControl, SurfaceCallback(2)))
                    onSynced.run()
                    SurfaceHelpers.applyOnDraw(rootSurfaceControl, Transactions.create())
                }
            }
            4 -> releaseAudioTrack()
            else -> {
                val task = first as EmojiLoaderTask
                val callback = second as CommonSupport
                val executor = third as ThreadPoolExecutor
                // Any failure, including a device without the font provider, is passed to
                // callback.onFailed and shuts the executor down. On success, the loader keeps the
                // executor, which is set under the loader's lock.
                try {
                    val config = FontConfigs.create(task.context)
                        ?: throw RuntimeException(
                            "EmojiCompat font provider not available on this device."
                        )
                    val loader = config.metadataLoader as FontMetadataLoader
                    synchronized(loader.lock) {
                        loader.executor = executor
                    }
                    (config.metadataLoader as MetadataLoader).load(LoadCallback(callback, executor))
                } catch (e: Throwable) {
                    callback.onFailed(e)
                    executor.shutdown()
                }
            }
        }
    }
}
