package com.velnovia.player.account

import analytics.Analytics
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import app.login.LoginCallbackHandler
import auth.AccountUser
import auth.LoginScreen
import com.velnovia.player.Env
import com.velnovia.player.player.PlayerLauncher
import kotlinx.coroutines.launch

/**
 * Login state lives in Compose state objects read inside setContent, so setLoading and setError
 * recompose LoginScreen.
 */
class LoginActivity : ComponentActivity() {

    val loading = mutableStateOf(false)
    val errorMessage = mutableStateOf<String?>(null)

    fun setLoading(value: Boolean) { loading.value = value }
    fun setError(value: String?) { errorMessage.value = value }

    // Greets the signed-in user by first name and closes the screen.
    fun onSignedIn(user: AccountUser) {
        // A name without a space gives the whole name. A null name falls back to the greeting
        // without a name.
        val firstName = user.name?.substringBefore(' ')
        Toast.makeText(
            this,
            if (firstName != null) {
                "\u062e\u0648\u0634 \u0627\u0648\u0645\u062f\u06cc $firstName!"
            } else {
                "\u0648\u0627\u0631\u062f \u0634\u062f\u06cc!"
            },
            Toast.LENGTH_SHORT,
        ).show()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        val from = intent.getStringExtra("from") ?: "unknown"
        // Counted only on a fresh start that is not an auth callback, so recreation and returning
        // from the browser are not logged as new opens.
        if (savedInstanceState == null && intent.data == null) {
            Analytics.capture("player_login_opened", mapOf("from" to from))
        }
        setContent {
            LoginScreen(
                isLoading = loading.value,
                errorMessage = errorMessage.value,
                onLoginClick = {
                    val url = Env.WebUrl + "?source=player&cb=viwaplayer://auth/callback"
                    startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
                },
                onDemoClick = {
                    PlayerLauncher.launch(this@LoginActivity, PlayerLauncher.DefaultDemoUrl)
                },
                onBack = { finish() },
            )
        }
        // A callback that starts this activity arrives here, while one delivered to a running
        // instance goes through onNewIntent.
        intent.data?.let(::handleDeepLink)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.data?.let(::handleDeepLink)
    }

    fun handleDeepLink(uri: Uri) {
        if (uri.scheme != "viwaplayer" || uri.host != "auth") return
        setLoading(true)
        setError(null)
        lifecycleScope.launch {
            LoginCallbackHandler(uri, this@LoginActivity).handle()
        }
    }
}
