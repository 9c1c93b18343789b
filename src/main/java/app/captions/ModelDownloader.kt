/*
 * Downloads each listed model file into a fixed folder under the app's files directory: it resumes
 * from a .part file, checks the SHA-256 and renames the file into place, then writes a .ready
 * marker that isInstalled and getStatus test for. Shared volatile fields link the download to the
 * UI. cancelRequested is polled between files and between 64 KB reads, a live downloadThread makes
 * getStatus report Downloading, and statusMessage holds the failure kind. A run that is cancelled,
 * or stopped by a network error, keeps its .part file, so a later run resumes from it.
 */
package app.captions

import android.content.Context
import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/** Downloads the caption model files into app-private storage. */
object ModelDownloader {

    val models = listOf<ModelFile>()
    /**
     * Computed once from models; getStatus reports it as the total and, once the marker exists,
     * also as the downloaded amount.
     */
    val totalBytes = models.sumOf { it.sizeBytes }

    @Volatile var downloadThread: Thread? = null
    @Volatile var cancelRequested = false
    @Volatile var statusMessage: String? = null

    fun getModelDir(context: Context): File =
        File(context.filesDir, "caption-model/kroko-en-2025-08-06")

    fun isInstalled(context: Context): Boolean =
        File(getModelDir(context), ".ready").exists()

    fun getModelFilePath(context: Context, logicalName: String): String =
        File(getModelDir(context), logicalName).absolutePath

    /** Snapshot of download progress for the UI. */
    fun getStatus(context: Context): ModelStatus {
        if (isInstalled(context)) return ModelStatus(DownloadState.Installed, totalBytes, totalBytes, null)
        val dir = getModelDir(context)
        // Counts a finished file at its full length, otherwise its .part length, otherwise 0, so
        // the sum grows during a download and survives restarts.
        val downloaded = models.sumOf { f ->
            val done = File(dir, f.name)
            val part = File(dir, "${f.name}.part")
            if (done.exists()) done.length() else if (part.exists()) part.length() else 0L
        }
        val active = downloadThread
        val state = when {
            active != null && active.isAlive -> DownloadState.Downloading
            // Bytes on disk with no live download thread count as Paused, whether the download was
            // cancelled or failed.
            downloaded > 0 -> DownloadState.Paused
            else -> DownloadState.None
        }
        return ModelStatus(state, downloaded, totalBytes, statusMessage)
    }

    /** The status now and every 500 ms while the download runs; ends with the state it stops in. */
    fun statusUpdates(context: Context): Flow<ModelStatus> = flow {
        while (true) {
            val status = getStatus(context)
            emit(status)
            // The flow stops after emitting the first state that is not Downloading, so collectors
            // always receive that final state.
            if (status.state != DownloadState.Downloading) break
            delay(500L)
        }
    }

    /** True when the app ships the sherpa-onnx JNI native library. */
    fun hasNativeLibrary(context: Context): Boolean {
        val libDir = File(context.applicationInfo.nativeLibraryDir)
        return File(libDir, "libsherpa-onnx-jni.so").exists()
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun downloadModel(target: File, url: String, model: ModelFile) {
        // A file already at its expected size is skipped without any network access or checksum
        // check.
        if (target.exists() && target.length() == model.sizeBytes) return

        val part = File(target.path + ".part")
        // Resume only if the partial file isn't already past the expected size; otherwise
        // (corrupt/oversized .part) discard it and start this file from scratch.
        if (part.length() > model.sizeBytes) part.delete()
        val resumeFrom = part.length()

        // A .part already at the full size skips the request and goes straight to checksum
        // verification.
        if (resumeFrom < model.sizeBytes) {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            // E.g. a 1000-byte file with 400 bytes in .part asks for bytes=400- and appends only
            // if the server answers 206.
            if (resumeFrom > 0) connection.setRequestProperty("Range", "bytes=$resumeFrom-")
            try {
                val code = connection.responseCode
                val resuming = code == HttpURLConnection.HTTP_PARTIAL
                if (code != HttpURLConnection.HTTP_OK && !resuming) {
                    throw IOException("HTTP $code for ${model.name}")
                }
                connection.inputStream.use { input ->
                    FileOutputStream(part, resuming).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            // Returning here leaves downloadModel entirely; the streams close and
                            // the connection is disconnected, but the partial file stays for a
                            // later resume.
                            if (cancelRequested) return
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
            if (cancelRequested) return
        }

        // Verify the SHA-256 checksum before moving the file into place.
        val digest = MessageDigest.getInstance("SHA-256")
        part.inputStream().use { stream ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        val actual = digest.digest().joinToString("") { String.format("", it) }
        if (actual != model.sha256) {
            // A mismatched file is deleted so the next run downloads it again from the start, and
            // the IllegalStateException leads download to report failed.
            part.delete()
            throw IllegalStateException("checksum mismatch for ${model.name}")
        }

        if (!part.renameTo(target)) {
            throw IOException("could not move ${model.name} into place")
        }
    }

    /** Downloads every model file from [baseUrl] into the model folder, then marks it ready. */
    fun download(context: Context?, baseUrl: String) {
        try {
            // A null context throws here; the catch below handles it like any other non-IO
            // failure.
            val dir = ModelDownloader.getModelDir(context!!)
            dir.mkdirs()
            for (model in ModelDownloader.models) {
                if (ModelDownloader.cancelRequested) break
                ModelDownloader.downloadModel(File(dir, model.name), "$baseUrl/${model.name}", model)
            }
            // The marker is written only when no cancel was requested, so isInstalled stays false
            // after a cancelled run.
            if (!ModelDownloader.cancelRequested) {
                File(dir, ".ready").writeText("kroko-en-2025-08-06")
                Log.i("LumaCaptions", "offline model installed")
            }
        } catch (e: Exception) {
            Log.w("LumaCaptions", "offline model download stopped", e)
            // IO problems, including HTTP errors, report network, and every other exception
            // reports failed.
            ModelDownloader.statusMessage = if (e is IOException) "network" else "failed"
        } finally { ModelDownloader.downloadThread = null }
    }
}
