// Stand-in for media3's androidx.media3.common.TrackSelectionParameters: which tracks the player may select.
package androidx.media3.common

import android.content.Context

open class TrackSelectionParameters protected constructor(builder: Builder) {
    @JvmField val preferredTextLanguages: List<String> = builder.preferredTextLanguages
    @JvmField val selectUndeterminedTextLanguage: Boolean = builder.selectUndeterminedTextLanguage
    @JvmField val overrides: Map<TrackGroup, TrackSelectionOverride> = LinkedHashMap(builder.overrides)
    @JvmField val disabledTrackTypes: Set<Int> = HashSet(builder.disabledTrackTypes)

    open fun buildUpon(): Builder = Builder(this)

    open class Builder {
        internal var preferredTextLanguages = emptyList<String>()
        internal var selectUndeterminedTextLanguage = false
        internal val overrides = LinkedHashMap<TrackGroup, TrackSelectionOverride>()
        internal val disabledTrackTypes = HashSet<Int>()

        // The context is ignored here, while media3's builder uses it to start from the system
        // caption language and the display size.
        @Suppress("UNUSED_PARAMETER")
        constructor(context: Context)

        internal constructor(initial: TrackSelectionParameters) {
            preferredTextLanguages = initial.preferredTextLanguages
            selectUndeterminedTextLanguage = initial.selectUndeterminedTextLanguage
            overrides.putAll(initial.overrides)
            disabledTrackTypes.addAll(initial.disabledTrackTypes)
        }

        open fun setPreferredTextLanguage(preferredTextLanguage: String?): Builder =
            apply { preferredTextLanguages = listOfNotNull(preferredTextLanguage) }

        open fun setSelectUndeterminedTextLanguage(selectUndeterminedTextLanguage: Boolean): Builder =
            apply { this.selectUndeterminedTextLanguage = selectUndeterminedTextLanguage }

        /** Replaces the overrides of the same track type with [override]. */
        open fun setOverrideForType(override: TrackSelectionOverride): Builder = apply {
            clearOverridesOfType(override.type)
            overrides[override.mediaTrackGroup] = override
        }

        open fun clearOverridesOfType(trackType: Int): Builder = apply { overrides.values.removeAll { it.type == trackType } }

        open fun setTrackTypeDisabled(trackType: Int, disabled: Boolean): Builder =
            apply { if (disabled) disabledTrackTypes.add(trackType) else disabledTrackTypes.remove(trackType) }

        open fun build() = TrackSelectionParameters(this)
    }
}
