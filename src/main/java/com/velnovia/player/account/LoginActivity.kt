package com.velnovia.player.account

import account.login.AuthManager
import account.login.Session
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
import auth.LoginScreen
import com.velnovia.player.Env
import com.velnovia.player.player.PlayerLauncher
import kotlinx.coroutines.launch

class LoginActivity : ComponentActivity() {

    /**
     * Compose state: setContent reads .value, so writing through setLoading or setError recomposes
     * LoginScreen.
     */
    val loading = mutableStateOf(false)
    val errorMessage = mutableStateOf<String?>(null)

    fun setLoading(value: Boolean) { loading.value = value }
    fun setError(value: String?) { errorMessage.value = value }

    // Greets the signed-in user by first name and closes the screen.
    fun onSignedIn(user: Session) {
        // substringBefore returns the whole string when there is no space, so "Ana Lee" gives
        // "Ana" and "Ana" stays "Ana". A null name picks the second message.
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
        // Counted only on a first creation that is not a callback return, so recreation and
        // deep-link returns are not logged as openings.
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
                onViwaClick = ::startViwaLink,
                onGoogleClick = ::startGoogle,
                onEmail = ::email,
            )
        }
        // Runs after setContent, so the loading state it sets is shown on the screen that is
        // already built.
        intent.data?.let(::handleDeepLink)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A callback delivered to the running instance arrives here rather than in onCreate.
        intent.data?.let(::handleDeepLink)
    }

    fun handleDeepLink(uri: Uri) {
        // Only the scheme and host are checked. The path (callback, viwa, google) is left to
        // LoginCallbackHandler, and other links leave the state untouched.
        if (uri.scheme != "viwaplayer" || uri.host != "auth") return
        // Nothing in this method sets loading back to false.
        setLoading(true)
        setError(null)
        lifecycleScope.launch {
            LoginCallbackHandler.handleCallback(this@LoginActivity, uri)
        }
    }

    // Sign-in through the main app: it opens on the player-link page and answers with
    // viwaplayer://auth/viwa?code=…&state=….
    fun startViwaLink() {
        setError(null)
        Analytics.capture(
            "player_login_method_tapped",
            mapOf("method" to "example"),
        )
        // If startActivity throws, for example because that package is not installed, runCatching
        // turns the crash into an on-screen error. Loading is never set on this route.
        runCatching {
                startActivity(
                    Intent(
                            Intent.ACTION_VIEW,
                            AuthManager.buildPlayerLinkUri(),
                        )
                        .setPackage("com.example.app")
                )
            }
            .exceptionOrNull()
            ?.let {
                setError(
                    "\u0628\u0631\u0646\u0627\u0645\u0647 \u0631\u0648\u06cc \u0627\u06cc\u0646 \u06af\u0648\u0634\u06cc \u0628\u0627\u0632 \u0646\u0634\u062f."
                )
            }
    }

    // Google sign-in: the login page opens outside the app and answers with
    // viwaplayer://auth/google?cookie=….
    fun startGoogle() {
        setError(null)
        // Loading stays true here, and this method never clears it.
        setLoading(true)
        Analytics.capture(
            "player_login_method_tapped",
            mapOf("method" to "google"),
        )
        lifecycleScope.launch { LoginCallbackHandler.openLogin(this@LoginActivity) }
    }

    // The email sheet's submit: a new account in sign-up mode, otherwise a sign-in.
    fun email(signUp: Boolean, name: String, email: String, password: String) {
        setError(null)
        setLoading(true)
        Analytics.capture("player_login_method_tapped", mapOf("method" to "email"))
        lifecycleScope.launch {
            // name is passed only to sign-up. Sign-in uses just email and password.
            val result =
                if (signUp) AuthManager.signUpWithEmail(name, email, password)
                else AuthManager.signInWithEmail(email, password)
            // Cleared before either outcome, so the screen leaves its busy state on success and on
            // failure alike.
            setLoading(false)
            // On success, onSignedIn shows the greeting and finishes the activity.
            result.onSuccess { onSignedIn(it) }
            result.exceptionOrNull()?.let { e ->
                setError(AuthManager.toUserMessage(e))
                Analytics.capture("player_login_failed", mapOf("method" to "email"))
            }
        }
    }
}
