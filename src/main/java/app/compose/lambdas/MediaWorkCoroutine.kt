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
import app.dictionary.ApiException
import app.dictionary.CardDraft
import app.dictionary.FailureException
import app.dictionary.HttpException
import app.dictionary.LookupViewModel
import app.dictionary.NetworkException
import app.dictionary.SceneRef
import app.dictionary.ServerPing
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
import app.util.KeyEventUtils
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

private val MAX_DOWNLOAD_BYTES = 3L * 1024 * 1024

internal suspend fun startCaptionTask(scope: CoroutineScope, client: Client, host: ComposeHost, screen: ScreenState) {
    scope.launch { startCaptionLoader(client, host) }
    scope.launch { startViewTask(client, screen) }
}

internal suspend fun applyUri(scope: CoroutineScope, context: LocalContextHolder, state: MutableState<String>, holder: FocusRequesterHolder) {
    MediaUris.parseUri(context.current()?.text)?.let { state.value = it.toString() }
    // Focus failures are ignored so they don't cancel the caller.
    try { FocusRequesterHolder.requestFocus(holder) } catch (_: Throwable) {}
}

internal suspend fun downloadFile(dir: File, name: String, ext: String, url: Uri): File? {
    val file = File(dir, "$name-$ext")
    // Any non-empty file already on disk is reused without contacting the server.
    if (file.length() > 0) return file
    val conn = URL(url.toString()).openConnection() as HttpURLConnection
    conn.connectTimeout = 4000
    conn.readTimeout = 5000
    conn.instanceFollowRedirects = true
    conn.setRequestProperty("User-Agent", "VideoApp/0.2.6 (Android)")
    val contents: ByteArray? = try {
        val code = conn.responseCode
        // Early returns inside try still run the finally block, so the connection is always
        // disconnected.
        if (code !in 200..299) return null
        val contentType = (conn.contentType ?: "").lowercase(Locale.ROOT)
        if (contentType.startsWith("text/html") || contentType.startsWith("video/") || contentType.startsWith("image/")) return null
        // An unknown length reports -1 and passes, so the read loop below enforces the 3 MiB
        // (3145728 bytes) cap instead.
        if (conn.contentLengthLong > MAX_DOWNLOAD_BYTES) return null
        conn.inputStream.use { input ->
            val stream = ByteArrayOutputStream()
            val buffer = ByteArray(16384)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                stream.write(buffer, 0, read)
                // Reading stops once more than 3145728 bytes are buffered, and the check after the
                // loop rejects that oversized body.
                if (stream.size() > MAX_DOWNLOAD_BYTES) break
            }
            if (stream.size() > MAX_DOWNLOAD_BYTES) return null
            stream.toByteArray()
        }.takeIf { MediaUris.looksLikeSubtitle(it) }
    } catch (_: Exception) {
        null
    } finally {
        conn.disconnect()
    }
    // Nothing is written on failure, so a later call retries the download.
    if (contents == null) return null
    file.writeBytes(contents)
    return file
}

internal suspend fun resolveMediaInfo(context: Context, uri: Uri, title: String?, path0: String?): MediaInfo {
    var path = path0
    if (MediaUris.isHttpScheme(uri)) {
        val displayName = MediaUris.getDisplayName(uri)
        // A name without a dot stays whole, and a name like ".mkv" that strips to blank keeps the
        // full display name.
        val resolvedTitle = title ?: displayName.substringBeforeLast('.', displayName).let { it.ifBlank { displayName } }
        val historyKey = if (MediaUris.videoExtensions.contains(MediaUris.getFileExtension(uri))) uri.buildUpon().clearQuery().fragment(null).build().toString() else uri.buildUpon().fragment(null).build().toString()
        // The key is "n" plus the first 12 SHA-1 bytes as 24 hex digits. The fragment is always
        // dropped, and the query only for known video extensions.
        return MediaInfo(uri, displayName, resolvedTitle, null, "n" + MessageDigest.getInstance("SHA-1").digest(historyKey.toByteArray(Charsets.UTF_8)).take(12).joinToString("") { "%02x".format(it) }, uri)
    }
    val displayName = DocumentFiles.getDisplayName(context, uri).ifBlank { title ?: "video" }
    val resolvedTitle = title ?: displayName.substringBeforeLast('.', displayName)
    if (path == null) {
        path = if (uri.scheme == "file") {
            uri.path
        } else if (uri.authority == "media") {
            try { context.contentResolver.query(uri, arrayOf("_data"), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null } } catch (_: Throwable) { null }
        } else {
            val trackedPath = uri.path
            // Keeps the part from "/storage/" onward, and only if that file exists.
            if (trackedPath == null) null else trackedPath.indexOf("/storage/").takeIf { offset -> offset >= 0 }?.let { offset -> trackedPath.substring(offset).takeIf { File(it).exists() } }
        }
    }
    // Small files are keyed by their whole content, larger ones by head, size and tail
    val key = try {
        context.contentResolver.openFileDescriptor(uri, "r")?.use { descriptor ->
            FileInputStream(descriptor.fileDescriptor).channel.use { channel ->
                val size = channel.size()
                // Example: a 200000-byte file hashes the first block at offset 0 and the last at
                // 200000 - 65536 = 134464. A 131071-byte file is keyed "s1ffff-" plus its
                // whole-content hash.
                if (size < 131072L) "s${java.lang.Long.toString(size, 16)}-${KeyEventUtils.hashWhole(channel, size)}" else String.format("%016x", KeyEventUtils.hashBlock(channel, 0L) + size + KeyEventUtils.hashBlock(channel, size - 65536))
            }
        }
    } catch (_: Throwable) { null } ?: ("u${uri.toString().hashCode()}")
    // For a non-media URI with a known path, the MediaStore video id is looked up by _data. If no
    // row matches, a file Uri is used.
    val watchUri = if (uri.authority == "media" || path == null) uri else ((try { context.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, arrayOf("_id"), "_data = ?", arrayOf(path), null)?.use { if (it.moveToFirst()) ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, it.getLong(0)) else null } } catch (_: Throwable) { null }) ?: Uri.fromFile(java.io.File(path)))
    return MediaInfo(uri, displayName, resolvedTitle, path, key, watchUri)
}

internal suspend fun fetchSubtitles(vm: PlayerViewModel, uri: Uri, name: String) = try {
    vm.subtitleRepository.fetch(uri, name)
} catch (_: Throwable) {
    null
}

internal suspend fun requestWithFallback(client: SubtitleApiClient, path: String, method: String, body: JSONObject?): JSONObject {
    val session = client.secondary as Session? ?: throw ApiException()
    val token = session.token
    val context = client.primary as Context
    val config = client.tertiary as ApiConfig
    val netState = try {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val n = cm?.activeNetwork
        "$n|${n != null && cm?.getNetworkCapabilities(n)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true}"
    } catch (_: Exception) { "unknown" }
    // A ping is started when the network or VPN state changed or 10 minutes passed. compareAndSet
    // lets only one ping run at a time.
    if ((netState != ServerPing.lastNetState || System.currentTimeMillis() - ServerPing.lastPingMillis > 600_000) && ServerPing.pinging.compareAndSet(false, true)) ServerPing.scope.launch { submitPing(config, netState) }
    val endpoints = if (ServerPing.reachable) listOf("https://api-one.example", "https://api-two.example") else listOf("https://api-two.example", "https://api-one.example")
    var lastFailure: FailureException? = null
    endpoints.forEachIndexed { index, endpoint ->
        try {
            // reachable changes only when a second host answered: true if it was api-one, false if
            // api-two.
            return client.httpRequest(endpoint, path, method, body, token).also { if (index > 0) ServerPing.reachable = (endpoint == "https://api-one.example") }
        } catch (failure: FailureException) {
            lastFailure = failure
            // Moves on to the next host on network errors, or on 502-504 and 520-530 from the first host
            if (failure !is NetworkException && (endpoint != "https://api-one.example" || failure !is HttpException || failure.code !in 502..504 && failure.code !in 520..530)) throw failure
        }
    }
    // The fallback exception applies only when no request was attempted.
    throw lastFailure ?: NetworkException(IOException("no API address"))
}

