/*
 * Converts font sizes between sp and dp by passing the value and the two tables to
 * Interpolation.lookup, in one order or the other. Equality, hashing and the text form all compare
 * the tables by content.
 */
package ui.fontscale

import math.Interpolation

/**
 * A [ScaleConverter] that converts between sp and dp through a pair of lookup tables
 * of equal, nonzero length.
 */
class FontScaleConverter(val fromSpValues: FloatArray, val toDpValues: FloatArray) : ScaleConverter {
    init {
        if (fromSpValues.size != toDpValues.size || fromSpValues.isEmpty()) {
            throw IllegalArgumentException("Array lengths must match and be nonzero")
        }
    }

    /**
     * The table order is the reverse of convertSpToDp's, so the same lookup runs from dp to sp.
     */
    override fun convertDpToSp(dp: Float): Float = Interpolation.lookup(dp, toDpValues, fromSpValues)

    override fun convertSpToDp(sp: Float): Float = Interpolation.lookup(sp, fromSpValues, toDpValues)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null) return false
        if (other !is FontScaleConverter) return false

        return fromSpValues.contentEquals(other.fromSpValues) &&
            toDpValues.contentEquals(other.toDpValues)
    }

    override fun hashCode(): Int {
        // Content hashes of the arrays keep hashCode consistent with the content-based equals.
        var result = fromSpValues.contentHashCode()
        result = 31 * result + toDpValues.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "FontScaleConverter{" +
            "fromSpValues=${fromSpValues.contentToString()}, " +
            "toDpValues=${toDpValues.contentToString()}" +
            "}"
    }
}
