/*
 * Holds one dictionary entry; hashCode and toString also account for a field fixed at null.
 */
package app.dictionary

data class LexicalEntry(
    val phonetic: String?,
    val pos: String?,
    val kind: PhraseType?,
    val main: String,
    val alts: List<String>,
    val example: String?,
    val exampleFromDictionary: Boolean,
    val fromAi: Boolean,
) {
    override fun hashCode(): Int {
        var result = phonetic?.hashCode() ?: 0
        result = result * 31 + (pos?.hashCode() ?: 0)
        result = result * 31 + (kind?.hashCode() ?: 0)
        result = result * 31 + main.hashCode()
        result = result * 31 + alts.hashCode()
        result = result * 31 + (example?.hashCode() ?: 0)
        // exampleFa is always null and hashes as 0
        result = result * 961 + exampleFromDictionary.hashCode()
        result = result * 31 + fromAi.hashCode()
        return result
    }

    /**
     * Prints exampleFa=null in its fixed place among the other fields.
     */
    override fun toString(): String =
        "LexicalEntry(phonetic=$phonetic, pos=$pos, kind=$kind, main=$main, alts=$alts, example=$example" +
            ", exampleFa=null, exampleFromDictionary=$exampleFromDictionary, fromAi=$fromAi)"
}
