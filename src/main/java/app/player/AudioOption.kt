/*
 * One audio track choice: its group and track position, label, and selection and support flags.
 */
package app.player

internal data class AudioOption(
    val groupIndex: Int,
    val trackIndex: Int,
    val label: String,
    val selected: Boolean,
    val supported: Boolean,
)
