package app.matroska

data class SubtitleTrack(
    val id: String,
    val label: String,
    val language: String?,
    val source: TrackSource,
    val isText: Boolean,
) {
    val hasHearingImpairedFlag: Boolean
        get() = LanguageUtils.isEnglish(language) || LanguageUtils.isEnglishFileName(label)

    val hasCaptionFlag: Boolean
        get() = LanguageUtils.isPersian(language) || LanguageUtils.isFarsiFileName(label)
}
