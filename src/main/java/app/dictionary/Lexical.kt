package app.dictionary

/** A word or phrase lookup, rendered from [ui]. */
data class Lexical(val ui: LexicalUi) : ContentState
