/*
 * Plain data types for the local caption model: each file's expected name, size and hash, and the
 * download's state and byte counts.
 */
package app.captions

/** One file of the local caption model: its name in the model folder, size and SHA-256 (hex). */
class ModelFile(val name: String, val sizeBytes: Long, val sha256: String)

enum class DownloadState { None, Downloading, Paused, Installed }

/** Progress of the caption-model download; [error] is "network" or "failed" after a stopped download. */
data class ModelStatus(val state: DownloadState, val downloaded: Long, val total: Long, val error: String?)
