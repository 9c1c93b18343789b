/*
 * Two free-use quotas, each a fixed pair of a prefs key and a daily count exposed as read-only
 * properties.
 */
package com.velnovia.player.account

/**
 * A daily free limit for users without premium: [key] names its set in the "free_limits" prefs.
 * No file gives the numbers, so these are plain picks: 10 word meanings and 5 phrase or sentence
 * translations a day.
 */
enum class LimitKind(val key: String, val dailyLimit: Int) {
    Meaning("meaning", 10),
    Translation("translation", 5),
}
