package app.matroska

data class SubtitleTrack(
    val id: String,
    val label: String,
    val language: String?,
    val source: TrackSource,
    val isText: Boolean,
) {
    /** The track is English: the default choice and the analytics read it so. */
    val isEnglish: Boolean
        get() = LanguageUtils.isEnglish(language) || LanguageUtils.isEnglishFileName(label)

    /** The track is Persian: the second line and the analytics read it so. */
    val isPersian: Boolean
        get() = LanguageUtils.isPersian(language) || LanguageUtils.isFarsiFileName(label)
}
