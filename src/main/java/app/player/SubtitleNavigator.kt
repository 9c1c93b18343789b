/*
 * Wraps the player activity so subtitle search code can send a user to the paywall or to sign-in
 * through two plain calls.
 */
package app.player

import com.velnovia.player.player.PlayerActivity
import com.velnovia.player.util.Links

/** Where the subtitle search sends a user it can't serve: the paywall link, or the player's login. */
class SubtitleNavigator(private val activity: PlayerActivity) {
    fun openPaywall() = Links.open(activity, "exampleapp://paywall")

    fun openLogin() = activity.openLogin()
}
