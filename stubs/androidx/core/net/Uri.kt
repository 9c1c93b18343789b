// Stands for androidx.core.net.toUri: Uri.parse of the string.
package androidx.core.net

import android.net.Uri

fun String.toUri(): Uri = Uri.parse(this)
