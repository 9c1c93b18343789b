package app.matroska

data class SubtitleTrack(
    val id: String,
    val label: String,
    val language: String?,
    val source: TrackSource,
    val isText: Boolean,
) {
    /** The track is English, despite the name: the default choice and the analytics read it so. */
    val hasHearingImpairedFlag: Boolean
        get() = LanguageUtils.isEnglish(language) || LanguageUtils.isEnglishFileName(label)

    /** The track is Persian, despite the name: the second line and the analytics read it so. */
    val hasCaptionFlag: Boolean
        get() = LanguageUtils.isPersian(language) || LanguageUtils.isFarsiFileName(label)
}
