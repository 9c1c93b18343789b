package app.util

import java.util.Locale

/** A subtitle timing offset in seconds with its sign, e.g. -250 gives "-0.25s". */
fun formatOffset(offsetMs: Long): String = String.format(Locale.US, "%+.2fs", offsetMs / 1000.0)
