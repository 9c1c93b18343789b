// Stands for androidx.documentfile (not served here): DocumentFile.fromTreeUri and a tree document's uri,
// name, isFile and listFiles, read from the documents provider's columns.
package androidx.documentfile.provider

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.text.TextUtils

/**
 * Only uri, name, isFile and listFiles exist here, while androidx also has isDirectory, findFile,
 * createFile, delete and more.
 */
abstract class DocumentFile {
    abstract val uri: Uri
    abstract val name: String?
    abstract val isFile: Boolean
    abstract fun listFiles(): Array<DocumentFile>

    companion object {
        @JvmStatic
        fun fromTreeUri(context: Context, treeUri: Uri): DocumentFile? {
            var id: String? = DocumentsContract.getTreeDocumentId(treeUri)
            // If the passed Uri is a document Uri, then it’s already in the correct format
            // and we can query its children directly
            if (DocumentsContract.isDocumentUri(context, treeUri)) {
                id = DocumentsContract.getDocumentId(treeUri)
            }
            requireNotNull(id) { "Could not get document ID from Uri: $treeUri" }
            val documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, id)
            if (documentUri == null) throw NullPointerException("Failed to build documentUri from a tree: $treeUri")
            return TreeDocumentFile(context, documentUri)
        }
    }
}

private class TreeDocumentFile(private val context: Context, override val uri: Uri) : DocumentFile() {
    override val name: String?
        get() = queryForString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)

    override val isFile: Boolean
        get() {
            val type = queryForString(DocumentsContract.Document.COLUMN_MIME_TYPE)
            return type != DocumentsContract.Document.MIME_TYPE_DIR && !TextUtils.isEmpty(type)
        }

    override fun listFiles(): Array<DocumentFile> {
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri))
        val result = ArrayList<DocumentFile>()
        // A failing query throws out of this method, unlike androidx, which catches it and returns
        // the documents read so far.
        context.contentResolver.query(childrenUri, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID), null, null, null)?.use { c ->
            while (c.moveToNext()) result += TreeDocumentFile(context, DocumentsContract.buildDocumentUriUsingTree(uri, c.getString(0)))
        }
        return result.toTypedArray()
    }

    private fun queryForString(column: String): String? =
        runCatching {
            context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use { c ->
                if (c.moveToFirst() && !c.isNull(0)) c.getString(0) else null
            }
        }.getOrNull()
}
