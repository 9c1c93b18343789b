/*
 * Resolves a readable name for a content or file URI and picks, from a document tree, the media
 * files whose names begin with a given base name, tagging each with a language guessed from its
 * name. listMatchingDocuments relies on the extension sets to sort children into media and
 * subtitle files, and on languageFromName for the language. parseDimensions and episodeKey pull
 * fixed tags out of file names with regular expressions.
 */
package app.matroska

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.documentfile.provider.DocumentFile

object DocumentFiles {

    val mediaExtensions = setOf(
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
    )
    val rangePattern = "".toRegex()
    val subtitleExtensions = setOf(
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
    )

    /**
     * For "file" URIs the last path segment is returned directly. Otherwise the content resolver
     * is asked for the DISPLAY_NAME column of the first row. Any exception from the query becomes
     * null through runCatching. The last path segment, and then an empty result, serve as
     * fallbacks.
     */
    fun getDisplayName(context: Context, uri: Uri): String {
        // Local filesystem file — the name is the last path segment.
        if (uri.scheme == "file") {
            return uri.lastPathSegment ?: ""
        }
        val name = runCatching {
            context.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        }.getOrNull()
        return name ?: uri.lastPathSegment ?: ""
    }

    /**
     * Only the first match is used. Width comes from group 1, or from group 3 when group 1 is
     * empty, and height from group 2 or group 4, so the pattern is expected to offer two
     * alternative pairs of numeric groups.
     */
    fun parseDimensions(name: String): String? {
        val match = rangePattern.find(name) ?: return null
        val width = match.groupValues[1].ifEmpty { match.groupValues[3] }.toInt()
        val height = match.groupValues[2].ifEmpty { match.groupValues[4] }.toInt()
        return width.toString() + "" + height + ""
    }

    /**
     * The base name is the given name without its last extension, so "Show.S01E02.mkv" gives
     * "Show.S01E02". If listing the tree fails, it is treated as an empty folder.
     */
    fun listMatchingDocuments(context: Context, uri: Uri, name: String): ArrayList<FoundSubtitle> {
        val tree = DocumentFile.fromTreeUri(context, uri)!!
        val fileName = name.substringBeforeLast('.', name)
        val children = runCatching { tree.listFiles().toList() }.getOrNull().orEmpty()

        val mediaFiles = children.filter {
            it.isFile && it.name?.substringAfterLast('.', "")?.lowercase() in mediaExtensions
        }
        val matchingFiles = mediaFiles.filter {
            it.name?.startsWith(fileName, true) == true
        }
        // Children are counted by subtitle extension alone, whether or not they are files.
        val languageSubtitleCount = children.count {
            it.name?.substringAfterLast('.', "")?.lowercase() in subtitleExtensions
        }
        // Without a name match, fall back to all media files unless several subtitles are present.
        val validMatchingFileCandidates = matchingFiles.ifEmpty {
            if (languageSubtitleCount > 1) {
                emptyList()
            } else {
                mediaFiles
            }
        }

        val subtitleList = validMatchingFileCandidates.map {
            val displayName = it.name.orEmpty()
            // The base name is stripped from the file's own stem, so "Show.S01E02.en.ext" leaves
            // ".en" for language detection.
            val simpleName = displayName.substringBeforeLast('.', displayName).removePrefix(fileName)
            val language = languageFromName(simpleName)
            FoundSubtitle(it.uri, displayName, language)
        }
        return ArrayList(subtitleList)
    }

    /** The episode tag of a name ("S01E02", "s1 e2" or "1x02") as "1-2"; null when it has none. */
    fun episodeKey(name: String): String? {
        // For "show.s01e02", groups 1 and 2 are "01" and "02", which gives "1-2". For "3x10",
        // groups 3 and 4 give "3-10". Leading zeros disappear through toInt.
        val m = Regex("(?i)\\bs(\\d{1,2})\\s*e(\\d{1,3})|\\b(\\d{1,2})x(\\d{2,3})\\b").find(name) ?: return null
        val season = m.groupValues[1].ifEmpty { m.groupValues[3] }.toInt()
        val episode = m.groupValues[2].ifEmpty { m.groupValues[4] }.toInt()
        return "$season-$episode"
    }

    /**
     * The Farsi check runs first, so a name that passes both checks gets the Farsi result.
     */
    fun languageFromName(name: String): String? {
        if (LanguageUtils.isFarsiFileName(name)) return ""
        if (LanguageUtils.isEnglishFileName(name)) return ""
        return null
    }
}
