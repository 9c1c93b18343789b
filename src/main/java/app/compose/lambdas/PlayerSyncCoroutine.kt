/*
 * Runs one of several suspend bodies picked by kind, reading inputs from captured0, captured1 and,
 * for kinds 2, 3, 5 and the fallback, from scope. Those kinds need the four-argument constructor,
 * or scope assigned before run, because the casts throw on a null or wrong-typed value. The result
 * type differs per kind: a launched Job, a subtitle read result, Unit, or the reply of an
 * AuthManager request.
 */
package app.compose.lambdas

import B.G0
import B.Z_2
import account.login.AuthManager
import android.net.Uri
import android.os.SystemClock
import analytics.Analytics
import app.matroska.EmbeddedTrack
import app.matroska.ExternalTrack
import app.matroska.SubtitleExtractor
import app.matroska.SubtitleTrack
import app.matroska.TrackSource
import app.playback.WatchEntry
import app.player.MediaInfo
import app.player.PlayerViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class PlayerSyncCoroutine(
    private val kind: Int,
    private val captured0: Any? = null,
    private val captured1: Any? = null,
) {
    /**
     * This is null unless the secondary constructor or a direct assignment sets it. Kinds 0 and 1
     * never read it.
     */
    var scope: Any? = null

    constructor(kind: Int, scope: Any?, captured0: Any?, captured1: Any?) : this(kind, captured0, captured1) {
        this.scope = scope
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun run(receiver: CoroutineScope): Any? {
        when (kind) {

            // Starts both pointer handlers of the observer; the second job is the result.
            0 -> {
                val pointerScope = captured0 as y0.x_2
                val flowManager = captured1 as G0
                receiver.launch(block = Z_2(pointerScope, flowManager, null, 1) as suspend CoroutineScope.() -> Unit)
                return receiver.launch(block = Z_2(pointerScope, flowManager, null, 2) as suspend CoroutineScope.() -> Unit)
            }

            // Reads an external subtitle file; any failure yields an empty list.
            1 -> {
                val vm = captured0 as PlayerViewModel
                val source = captured1 as TrackSource
                // runCatching also covers the ExternalTrack cast. A source of another type, a bad
                // uri, a read error or a null result all give emptyList.
                return kotlin.runCatching {
                    val cache = vm.subtitleCache
                    val track = source as ExternalTrack
                    cache.readSubtitleFile(Uri.parse(track.uri), track.name)
                }.getOrNull() ?: emptyList()
            }

            2 -> {
                val vm = scope as PlayerViewModel
                val mediaInfo = captured0 as MediaInfo
                val track = captured1 as SubtitleTrack
                // Unlike kind 1, nothing is caught here, so a failing read propagates to the
                // caller of run.
                return vm.subtitleCache.readCues(mediaInfo.key, track.trackId)
            }

            // Saves the watch entry for the media, creating a fresh one when none exists yet.
            3 -> {
                val entry = captured0 as WatchEntry?
                val mediaInfo = captured1 as MediaInfo
                val db = (scope as PlayerViewModel).database
                // The fallback only matters for fields the copy below keeps: zero duration and
                // position, no subtitles, offset 0 and speed 1.0.
                val base = entry ?: WatchEntry(
                    mediaKey = mediaInfo.key,
                    uri = mediaInfo.lastingUri.toString(),
                    path = mediaInfo.path,
                    title = mediaInfo.title,
                    durationMs = 0L,
                    positionMs = 0L,
                    updatedAtMs = 0L,
                    subtitleId = null,
                    subtitleUri = null,
                    secondSubtitleId = null,
                    secondSubtitleUri = null,
                    subtitleOffsetMs = 0L,
                    speed = 1.0f
                )
                // Position, duration, subtitle choices, offset and speed carry over from an
                // existing entry. Only uri, path, title and the wall-clock timestamp change, and
                // path falls back to the stored one when mediaInfo.path is null. For example, an
                // entry at positionMs 90000 is saved still at 90000 with a new updatedAtMs.
                db.save(base.copy(
                    uri = mediaInfo.lastingUri.toString(),
                    path =  mediaInfo.path ?: entry?.path,
                    title = mediaInfo.title,
                    updatedAtMs = System.currentTimeMillis(),
                ))
                return Unit
            }

            // Kind 4 (extract the embedded text tracks) moved to SubtitleCache.loadAllEmbedded.

            5 -> {
                val path = scope as String
                val body = captured0 as JSONObject
                val token = captured1 as String
                // This goes through AuthManager.instance with the caller's token. The fallback
                // below instead uses the AuthManager held in scope and passes no token.
                return AuthManager.instance.sendRequest("POST", path, body, token = token)
            }

            else -> {
                val authManager = scope as AuthManager
                val code = captured0 as String
                val verifier = captured1 as String
                return authManager.sendRequest(
                    "POST",
                    "/api/v1/auth/player-link/exchange",
                    JSONObject().put("code", code).put("verifier", verifier),
                )
            }
        }
    }
}
