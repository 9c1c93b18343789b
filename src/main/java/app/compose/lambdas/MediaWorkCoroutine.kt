/*
 * Holds coroutine helpers for launching background tasks, applying a parsed URI to UI state,
 * loading subtitles and sending signed API requests with host fallback. requestWithFallback reads
 * and updates shared ServerPing state: the last network state and ping time decide whether to
 * start a ping, and the reachable flag decides which of two hosts goes first.
 */
package app.compose.lambdas

import android.content.ContentUris
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.runtime.MutableState
import app.client.Client
import app.dictionary.ApiConfig
import app.dictionary.CardDraft
import app.dictionary.FailureException
import app.dictionary.HttpException
import app.dictionary.LookupViewModel
import app.dictionary.NetworkException
import app.dictionary.SceneRef
import app.dictionary.ServerPing
import app.dictionary.SignedOutException
import app.focus.LocalContextHolder
import app.input.FocusRequesterHolder
import account.login.Session
import app.matroska.DocumentFiles
import app.media.MediaUris
import app.player.MediaInfo
import app.player.PlayerViewModel
import app.player.submitPing
import app.screen.ScreenState
import app.subtitles.SubtitleApiClient
import app.util.ContentHash
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

/**
 * Both tasks are launched in the given scope, so this returns without waiting for either to
 * finish.
 */
internal suspend fun startCaptionTask(scope: CoroutineScope, client: Client, host: ComposeHost, screen: ScreenState) {
    scope.launch { startCaptionLoader(client, host) }
    scope.launch { startViewTask(client, screen) }
}

internal suspend fun applyUri(scope: CoroutineScope, context: LocalContextHolder, state: MutableState<String>, holder: FocusRequesterHolder) {
    // If parsing yields null, the state keeps its old value.
    MediaUris.parseUri(context.current()?.text)?.let { state.value = it.toString() }
    // A failed focus request is ignored, so the URI update still stands.
    try { FocusRequesterHolder.requestFocus(holder) } catch (_: Throwable) {}
}

// downloadFile moved to app/media/MediaUris.kt (its caller MediaUris.fetchSidecarSubtitles).

internal suspend fun fetchSubtitles(vm: PlayerViewModel, uri: Uri, name: String) = try {
    // Any failure from the repository becomes a null result.
    vm.subtitleRepository.fetch(uri, name)
} catch (_: Throwable) {
    null
}

internal suspend fun requestWithFallback(client: SubtitleApiClient, path: String, method: String, body: JSONObject?): JSONObject {
    // A missing session fails with SignedOutException before any network work.
    val session = client.session as Session? ?: throw SignedOutException()
    val token = session.token
    val context = client.context as Context
    val config = client.config as ApiConfig
    // The network state is the active network plus a VPN flag, or "unknown" if reading it throws.
    val netState = try {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val n = cm?.activeNetwork
        "$n|${n != null && cm?.getNetworkCapabilities(n)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true}"
    } catch (_: Exception) { "unknown" }
    // A ping starts when the network state changed or more than 600,000 ms have passed;
    // compareAndSet prevents a second launch while the pinging flag is still true.
    if ((netState != ServerPing.lastNetState || System.currentTimeMillis() - ServerPing.lastPingMillis > 600_000) && ServerPing.pinging.compareAndSet(false, true)) ServerPing.scope.launch { submitPing(config, netState) }
    val endpoints = if (ServerPing.reachable) listOf("https://api-one.example", "https://api-two.example") else listOf("https://api-two.example", "https://api-one.example")
    var lastFailure: FailureException? = null
    endpoints.forEachIndexed { index, endpoint ->
        try {
            // Only a success from the second host updates reachable. For example, with reachable
            // false, api-two fails with a network error and api-one succeeds, so reachable becomes
            // true.
            return client.httpRequest(endpoint, path, method, body, token).also { if (index > 0) ServerPing.reachable = (endpoint == "https://api-one.example") }
        } catch (failure: FailureException) {
            lastFailure = failure
            // Moves on to the next host on network errors, or on 502-504 and 520-530 from the first host
            if (failure !is NetworkException && (endpoint != "https://api-one.example" || failure !is HttpException || failure.code !in 502..504 && failure.code !in 520..530)) throw failure
        }
    }
    // If every host failed with a retryable error, the last failure is thrown.
    throw lastFailure ?: NetworkException(IOException("no API address"))
}

