package app.dictionary

data class ExplainAnswer(
    val translation: String,
    val kind: PartOfSpeech?,
    val meaning: String,
    val otherMeanings: List<String>,
    val example: String?,
)
