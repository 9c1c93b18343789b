package providers

/** MainActivity's prefs initialiser (kind 1 of z.a_2). */
typealias PrefsProvider = z.a_2
