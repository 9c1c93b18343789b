package app.dictionary

/**
 * Equality uses only box; toString always prints daysToReview=null.
 */
data class LeitnerStatus(val box: String?) {
    // daysToReview is always null and hashes as 0
    override fun hashCode(): Int = (box?.hashCode() ?: 0) * 31

    override fun toString(): String = "LeitnerStatus(box=$box, daysToReview=null)"
}
