/*
 * Hands a local file's Uri and name to loadSubtitleFile, and wraps a suspend transform into a
 * collector block that emits each transformed value.
 */
package app.player

import android.net.Uri
import java.io.File
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun CaptionViewModel.uploadSubtitle(file: File, statsUrl: String?): Any? {
    val uri = Uri.fromFile(file)
    val displayName = file.name
    return loadSubtitleFile(uri, displayName, statsUrl)
}

internal fun <T, R> emitTransformed(transform: suspend (T) -> R): suspend FlowCollector<R>.(T) -> Unit = { value ->
    emit(transform(value))
}
