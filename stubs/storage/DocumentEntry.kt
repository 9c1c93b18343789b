// Stands for androidx.documentfile's TreeDocumentFile: a document of a granted tree and its children.
package storage

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract

class DocumentEntry(val context: Context, val uri: Uri) {
    fun children(): List<DocumentEntry> {
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri))
        val result = ArrayList<DocumentEntry>()
        context.contentResolver.query(childrenUri, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID), null, null, null)?.use { c ->
            while (c.moveToNext()) result += DocumentEntry(context, DocumentsContract.buildDocumentUriUsingTree(uri, c.getString(0)))
        }
        return result
    }
}
