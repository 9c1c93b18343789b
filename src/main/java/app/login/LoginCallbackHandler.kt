/*
 * Handles both ends of a browser-based sign-in for LoginActivity. openLogin asks AuthManager for a
 * login URL and opens it in a Custom Tab built from raw intent extras, and handleCallback turns
 * the redirect URI into a Session. The callback path selects the sign-in method, and every
 * failure, including a missing parameter or an unknown path, is shown through setError and
 * reported to Analytics. Both functions clear the activity's loading state whatever the outcome.
 */
package app.login

import android.app.ActivityOptions
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import com.velnovia.player.account.LoginActivity
import account.login.AuthManager
import account.login.Session
import analytics.Analytics
import compat.ActivityOptionsApi36
import java.util.Locale

object LoginCallbackHandler {

    suspend fun handleCallback(activity: LoginActivity, callbackUri: Uri) {
        // Paths "/google" and "/callback" both sign in with the cookie query parameter, and
        // "/viwa" uses code plus an optional state. A missing required parameter becomes a
        // "cancelled" failure instead of a call to AuthManager.
        val result: Result<Session> =
            when (callbackUri.path) {
                "/google", "/callback" -> {
                    val cookie = callbackUri.getQueryParameter("cookie")
                    if (cookie == null) {
                        Result.failure(IllegalStateException("cancelled"))
                    } else {
                        AuthManager.signInWithCookie(cookie)
                    }
                }
                "/viwa" -> {
                    val code = callbackUri.getQueryParameter("code")
                    if (code == null) {
                        Result.failure(IllegalStateException("cancelled"))
                    } else {
                        AuthManager.signInWithCode(code, callbackUri.getQueryParameter("state"))
                    }
                }
                else -> Result.failure(IllegalStateException("unknown callback"))
            }
        // Loading is cleared before the result is applied, so both the success and the error
        // handlers run with loading already off.
        activity.setLoading(false)
        result.onSuccess { activity.onSignedIn(it) }
        result.exceptionOrNull()?.let { e ->
            activity.setError(AuthManager.toUserMessage(e))
            // The method tag is the path without its first slash, so "/viwa" gives "viwa", and a
            // null path sends a null value.
            Analytics.capture(
                "player_login_failed",
                mapOf("method" to callbackUri.path?.substringAfter('/')),
            )
        }
    }

    /** Opens the login page in a Custom Tab. */
    suspend fun openLogin(activity: LoginActivity) {
        val authUrl = runCatching { AuthManager.createLoginUrl() }
        authUrl.onSuccess { url ->
            val intent = Intent(Intent.ACTION_VIEW)
            intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1)
            // A Custom Tabs intent is recognised by the SESSION key being present, so that key is
            // added with a null binder when no session is attached.
            if (!intent.hasExtra("android.support.customtabs.extra.SESSION")) {
                val sessionExtras = Bundle()
                sessionExtras.putBinder("android.support.customtabs.extra.SESSION", null)
                intent.putExtras(sessionExtras)
            }
            intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true)
            intent.putExtras(Bundle())
            intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 0)
            val sdk = Build.VERSION.SDK_INT
            // Accept-Language is added only on API 24 and above, and an existing header bundle is
            // reused, so a value already set is never overwritten.
            if (sdk >= 24) {
                val languageTag = Locale.getDefault().toLanguageTag()
                if (!TextUtils.isEmpty(languageTag)) {
                    val headers =
                        if (intent.hasExtra("com.android.browser.headers")) {
                            intent.getBundleExtra("com.android.browser.headers")!!
                        } else {
                            Bundle()
                        }
                    if (!headers.containsKey("Accept-Language")) {
                        headers.putString("Accept-Language", languageTag)
                        intent.putExtra("com.android.browser.headers", headers)
                    }
                }
            }
            var options: ActivityOptions?
            if (sdk >= 34) {
                options = ActivityOptions.makeBasic()
                options.setShareIdentityEnabled(false)
            } else {
                options = null
            }
            if (sdk >= 36) {
                if (options == null) {
                    options = ActivityOptions.makeBasic()
                }
                ActivityOptionsApi36.configure(
                    options,
                    !intent.getBooleanExtra(
                        "androidx.browser.customtabs.extra.DISABLE_BACKGROUND_INTERACTION",
                        false,
                    ),
                )
            }
            val bundle = options?.toBundle()
            intent.data = Uri.parse(url)
            activity.startActivity(intent, bundle)
        }
        authUrl.exceptionOrNull()?.let {
            activity.setError(AuthManager.toUserMessage(it))
        }
        activity.setLoading(false)
    }
}
