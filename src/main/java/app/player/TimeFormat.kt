/*
 * Turns a millisecond position into clock text using only integer division, so a partial second
 * never rounds up.
 */
package app.player

/** Formats milliseconds as m:ss, or h:mm:ss from one hour on; negative values count as zero. */
fun formatTime(ms: Long): String {
    // Negative input is clamped to zero, and dividing by 1000 drops partial seconds. For example,
    // 3 725 999 ms becomes 3725 s, which is 1 h, 2 min and 5 s, and prints "1:02:05". 59 999 ms
    // prints "0:59".
    val total = ((if (ms < 0L) 0L else ms) / 1000).toInt()
    // Hours have no upper cap: 360 000 s prints as 100:00:00.
    val hours = total / 3600
    val minutes = total % 3600 / 60
    val seconds = total % 60
    // The hour field appears only from 3600 s on. Hours are not zero-padded, while minutes and
    // seconds always take two digits.
    if (hours > 0) {
        return "%d:%02d:%02d".format(hours, minutes, seconds)
    }
    return "%d:%02d".format(minutes, seconds)
}
