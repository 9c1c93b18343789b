// Stand-in for media3's androidx.media3.exoplayer.trackselection.DefaultTrackSelector: holds the track selection
// parameters the player stand-in selects tracks by. The adaptiveness and "exceed" options are kept; with at most one
// track of each type they change nothing here.
package androidx.media3.exoplayer.trackselection

import android.content.Context
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters

class DefaultTrackSelector(context: Context) {
    private var current: Parameters = Parameters.Builder(context).build()

    val parameters: Parameters get() = current

    fun setParameters(parameters: TrackSelectionParameters) {
        // A plain TrackSelectionParameters resets the exceed and adaptiveness options to the
        // Builder defaults here; media3 keeps their current values and takes only the shared
        // fields from it.
        current = parameters as? Parameters ?: Parameters.Builder(parameters).build()
    }

    fun buildUponParameters(): Parameters.Builder = current.buildUpon()

    class Parameters private constructor(builder: Builder) : TrackSelectionParameters(builder) {
        @JvmField val exceedVideoConstraintsIfNecessary = builder.exceedVideoConstraintsIfNecessary
        @JvmField val exceedAudioConstraintsIfNecessary = builder.exceedAudioConstraintsIfNecessary
        @JvmField val exceedRendererCapabilitiesIfNecessary = builder.exceedRendererCapabilitiesIfNecessary
        @JvmField val allowVideoMixedMimeTypeAdaptiveness = builder.allowVideoMixedMimeTypeAdaptiveness
        @JvmField val allowAudioMixedMimeTypeAdaptiveness = builder.allowAudioMixedMimeTypeAdaptiveness

        override fun buildUpon(): Builder = Builder(this)

        class Builder : TrackSelectionParameters.Builder {
            internal var exceedVideoConstraintsIfNecessary = true
            internal var exceedAudioConstraintsIfNecessary = true
            internal var exceedRendererCapabilitiesIfNecessary = true
            internal var allowVideoMixedMimeTypeAdaptiveness = false
            internal var allowAudioMixedMimeTypeAdaptiveness = false

            constructor(context: Context) : super(context)

            internal constructor(initial: TrackSelectionParameters) : super(initial) {
                if (initial is Parameters) {
                    exceedVideoConstraintsIfNecessary = initial.exceedVideoConstraintsIfNecessary
                    exceedAudioConstraintsIfNecessary = initial.exceedAudioConstraintsIfNecessary
                    exceedRendererCapabilitiesIfNecessary = initial.exceedRendererCapabilitiesIfNecessary
                    allowVideoMixedMimeTypeAdaptiveness = initial.allowVideoMixedMimeTypeAdaptiveness
                    allowAudioMixedMimeTypeAdaptiveness = initial.allowAudioMixedMimeTypeAdaptiveness
                }
            }

            fun setExceedVideoConstraintsIfNecessary(value: Boolean) = apply { exceedVideoConstraintsIfNecessary = value }
            fun setExceedAudioConstraintsIfNecessary(value: Boolean) = apply { exceedAudioConstraintsIfNecessary = value }
            fun setExceedRendererCapabilitiesIfNecessary(value: Boolean) = apply { exceedRendererCapabilitiesIfNecessary = value }
            fun setAllowVideoMixedMimeTypeAdaptiveness(value: Boolean) = apply { allowVideoMixedMimeTypeAdaptiveness = value }
            fun setAllowAudioMixedMimeTypeAdaptiveness(value: Boolean) = apply { allowAudioMixedMimeTypeAdaptiveness = value }

            override fun setPreferredTextLanguage(preferredTextLanguage: String?): Builder {
                super.setPreferredTextLanguage(preferredTextLanguage)
                return this
            }

            override fun setSelectUndeterminedTextLanguage(selectUndeterminedTextLanguage: Boolean): Builder {
                super.setSelectUndeterminedTextLanguage(selectUndeterminedTextLanguage)
                return this
            }

            override fun setOverrideForType(override: TrackSelectionOverride): Builder {
                super.setOverrideForType(override)
                return this
            }

            override fun clearOverridesOfType(trackType: Int): Builder {
                super.clearOverridesOfType(trackType)
                return this
            }

            override fun setTrackTypeDisabled(trackType: Int, disabled: Boolean): Builder {
                super.setTrackTypeDisabled(trackType, disabled)
                return this
            }

            override fun build() = Parameters(this)
        }
    }
}
