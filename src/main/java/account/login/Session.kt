package account.login

/** A signed-in account as the server last described it. */
data class Session(
    val token: String,
    val userId: String,
    val name: String?,
    val email: String?,
    val isPremium: Boolean,
)
