// Stand-in for media3's androidx.media3.extractor.DefaultExtractorsFactory. The player stand-in reads containers with
// media.MediaHeaders (no samples are extracted), so there is no seeking by bitrate to switch on.
package androidx.media3.extractor

/**
 * Both setters ignore their flag, which media3 keeps for its extractors.
 */
class DefaultExtractorsFactory {
    fun setConstantBitrateSeekingEnabled(constantBitrateSeekingEnabled: Boolean) = this
    fun setConstantBitrateSeekingAlwaysEnabled(constantBitrateSeekingAlwaysEnabled: Boolean) = this
}
