/*
 * Parses the hosted config JSON into AppConfig, and a missing or non-positive versionCode gives
 * null.
 */
package app.playback

import org.json.JSONObject

/** The hosted app config: the newest release and where to get it. */
data class AppConfig(
    val versionCode: Int,
    val version: String,
    val notes: List<String>,
    val url: String,
)

object AppConfigIo {
    /** `null` when the config names no release. */
    fun parse(text: String): AppConfig? {
        // Malformed text makes JSONObject throw, and parse does not catch it.
        val json = JSONObject(text)
        val versionCode = json.optInt("versionCode", 0)
        if (versionCode <= 0) return null
        // A missing notes array gives an empty list. Missing version or url gives an empty string
        // from optString.
        val notes = json.optJSONArray("notes")
        return AppConfig(
            versionCode,
            json.optString("version"),
            List(notes?.length() ?: 0) { notes!!.getString(it) },
            json.optString("url"),
        )
    }
}
