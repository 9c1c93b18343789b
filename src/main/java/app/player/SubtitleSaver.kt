/*
 * Writes downloaded subtitle bytes to app storage, in a folder for each media item. save() builds
 * a file name from the request name: forbidden characters become underscores, the name is capped
 * at 120 characters, and a blank name falls back to the file id. A name with no dot gets ".srt",
 * and the language code goes before the extension unless the base name already ends in a language
 * tag. It does blocking file work, and the view model calls it on Dispatchers.IO.
 */
package app.player

import app.dictionary.FoundSubtitle
import app.dictionary.NamedBytes
import java.io.File
import java.util.regex.Pattern

internal class SubtitleSaver(
    private val receiver: SubtitleSearchViewModel,
    private val key: String,
    private val request: NamedBytes,
    private val language: String?,
    private val fileInfo: FoundSubtitle,
) {

    fun save(): File {
        val context = receiver.context
        val name = this.request.name
        val languageCode = this.language ?: ""
        val fileId = this.fileInfo.fileId
        // Backslash, slash, colon, star, question mark, quote, angle brackets, pipe and control
        // characters each become an underscore.
        val sanitized = Pattern.compile("[\\\\/:*?\"<>|\\u0000-\\u001f]").matcher(name).replaceAll("_")
        var fileName = sanitized.trim().take(120)
        if (fileName.isBlank()) fileName = "$fileId.srt"
        if ('.' !in fileName) fileName = "$fileName.srt"
        val baseName = fileName.substringBeforeLast('.', fileName)
        val extension = fileName.substringAfterLast('.', fileName)
        // Detects names that already end with a language tag
        val languageSuffix =
            Pattern.compile(
                "[._ -](${Pattern.quote(languageCode)}|eng|english|per|persian|farsi)$",
                Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE,
            )
        val hasLanguageSuffix = languageSuffix.matcher(baseName).find()
        // With language "en", "Film.srt" becomes "Film.en.srt", while "Film.eng.srt" or
        // "Film_english.srt" stay unchanged; a null language adds no tag.
        if (languageCode.isNotBlank() && !hasLanguageSuffix) fileName = "$baseName.$languageCode.$extension"
        val bytes = this.request.bytes
        // Only letters and digits of the media key are kept for the folder name, which is created
        // if missing; File.writeBytes replaces any file of the same name.
        val file = File(
            File(context.filesDir, "downloaded-subtitles/${key.filter(Char::isLetterOrDigit)}")
                .also(File::mkdirs),
            fileName,
        )
        file.writeBytes(bytes)
        return file
    }
}
