/*
 * Plain mutable holder with no logic; callers read and write its fields directly between frames.
 */
package app.player

/** What LiveCaptionLayout keeps between frames: word widths for one style, the first word shown, the last lines. */
class TextCache {
    val widths = HashMap<Any?, Int>()
    var styleKey: Any? = null
    var firstWord = 0
    var lastLines: CaptionText? = null
}
