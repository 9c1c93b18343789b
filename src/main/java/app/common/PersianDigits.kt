package app.common

import app.dictionary.DictionaryText

/** The text with its ASCII digits written as Persian digits: "1:05" becomes "۱:۰۵". */
fun String.toPersianDigits(): String = DictionaryText.toPersianDigits(this)

/** A number in Persian digits: 12 becomes "۱۲". */
fun Int.toPersianDigits(): String = DictionaryText.toPersianDigits(this)
