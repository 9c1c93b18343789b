/*
 * Content state holding only the sentence UI, replaced whole on change.
 */
package app.dictionary

data class SentenceState(val ui: SentenceUi) : ContentState
