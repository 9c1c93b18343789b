// Build scaffold, not app code: the real PlayerActivity (src/main/java/com/velnovia/player/player/PlayerActivity.kt)
// stays out of the build until the player area compiles; this empty screen stands in so that the home screen's
// intents resolve (and the dictionary's login link compiles). Delete this file when the real one joins the build.
package com.velnovia.player.player

import androidx.activity.ComponentActivity

class PlayerActivity : ComponentActivity() {
    fun openLogin() {}
}
