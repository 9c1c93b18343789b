// Stands for androidx.documentfile's column query helper (DocumentsContractApi19.queryForString): one column of a document's row.
package queries

import android.content.Context
import android.net.Uri

object DocumentColumns {
    fun queryForString(context: Context, uri: Uri, column: String): String? =
        runCatching {
            context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use { c ->
                if (c.moveToFirst() && !c.isNull(0)) c.getString(0) else null
            }
        }.getOrNull()
}
