// Build scaffold, not app code: the real LoginActivity (src/main/java/com/velnovia/player/account/LoginActivity.kt)
// stays out of the build until the login area compiles; this empty screen stands in so that the home screen's
// intents resolve. Delete this file when the real one joins the build.
package com.velnovia.player.account

import androidx.activity.ComponentActivity

class LoginActivity : ComponentActivity()
