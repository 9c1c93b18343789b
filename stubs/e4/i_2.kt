// Stands for kotlin.text under the obfuscated name the code uses: e4.i_2.C0 = substringAfter(delimiter).
package e4

object i_2 {
    @JvmStatic
    fun C0(text: String, delimiter: Char): String = text.substringAfter(delimiter)
}
