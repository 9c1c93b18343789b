/*
 * Copies a bundled database asset into the no-backup dict folder, and does so again only when the
 * database or a version marker matching VERSION is missing.
 */
package app.dictionary

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException

object DictionaryInstaller {

    private const val ASSET = ""
    private const val VERSION = "1"

    /**
     * DictionaryLookup reads from this same folder.
     */
    fun dictionaryDir(context: Context): File = File(context.noBackupFilesDir, "dict").apply { mkdirs() }

    @Synchronized
    fun install(context: Context) {
        val database = File(dictionaryDir(context), "")
        val version = File(dictionaryDir(context), "words_en_fa.version")
        if (database.exists() && version.exists() && version.readText().trim() == VERSION) return
        val temp = File(dictionaryDir(context), "words_en_fa.db.tmp")
        try {
            context.assets.open(ASSET).use { input ->
                temp.outputStream().use { output -> input.copyTo(output, bufferSize = 256 * 1024) }
            }
            // The marker is written only after the rename, so a failed copy leaves no marker and
            // install copies again on its next call.
            if (!temp.renameTo(database)) throw IOException("rename failed")
            version.writeText(VERSION)
        } catch (e: Exception) {
            Log.w("ViwaPlayer", "dictionary install failed", e)
            temp.delete()
        }
    }
}
