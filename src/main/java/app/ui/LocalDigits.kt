package app.ui

import app.common.toPersianDigits

/** Counts written in the app's digits (Persian): 12 becomes "۱۲". */
object LocalDigits {
    fun format(value: Int): String = value.toPersianDigits()
}
