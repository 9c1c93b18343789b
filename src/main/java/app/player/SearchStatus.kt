package app.player

/** Why the online subtitle search shows no results: [reason] goes to analytics, [label] to the panel. */
enum class SearchStatus(val reason: String, val label: String) {
    SignedOut("signed_out", "برای جستجوی زیرنویس وارد حساب شوید"),
    NotPremium("not_premium", "جستجوی زیرنویس برای اشتراک ویژه است"),
    Quota("quota", "سهمیه امروز تمام شد"),
    Offline("offline", "اینترنت در دسترس نیست"),
    Off("off", "جستجوی زیرنویس فعلاً خاموش است"),
    Failed("failed", "جستجو انجام نشد"),
    Empty("empty", "زیرنویسی پیدا نشد"),
}

/** Which languages the search asks for. */
enum class SubtitleFilter(val label: String) { Both("انگلیسی و فارسی") }

/** Loads a downloaded subtitle file into the player. */
fun interface SubtitleLoader {
    suspend fun load(uri: android.net.Uri, label: String): SubtitleImportResult?
}
