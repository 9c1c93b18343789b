// Stands for androidx.browser's default-locale helper: the BCP 47 tag sent as the Custom Tab's Accept-Language.
package localization

import java.util.Locale

object LanguageTags {
    fun current(): String = Locale.getDefault().toLanguageTag()
}
