/*
 * Names the three caption engines, each with a hyphenated label and an underscored key for
 * separate analytics fields.
 */
package app.captions

/** The live-caption engines; [label] goes to the log and failure analytics, [key] to the engine analytics. */
enum class CaptionEngineKind(val label: String, val key: String) {
    GoogleOnDevice("google-on-device", "google_on_device"),
    GoogleNetwork("google-network", "google_network"),
    Local("local", "local"),
}
