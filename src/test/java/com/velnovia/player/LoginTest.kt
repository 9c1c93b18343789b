/*
 * Drives the sign-in screen under Robolectric through each way in: the website callback, the
 * browser round trip, the main-app link guarded by a state value, email sign-up from home, the
 * demo film, and closing. Before each test, the test backend, the main activity's static startup
 * flags and the stored session are reset, so every test starts signed out. Links coming back into
 * the app are sent as VIEW intents from the application and routed by Host. A successful sign-in
 * shows as the login activity finishing while AuthManager holds a session. Analytics events and
 * toasts are read straight from their static stores.
 */
package com.velnovia.player

import account.login.AuthManager
import account.login.Session
import analytics.Analytics
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.text.AnnotatedString
import backend.Backend
import com.velnovia.player.account.LoginActivity
import com.velnovia.player.player.PlayerActivity
import com.velnovia.player.player.PlayerLauncher
import java.net.HttpURLConnection
import java.net.URL
import keys.KeySpecBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import secure.SecurePrefs
import testing.Host

/**
 * A fixed portrait phone screen, so the Compose layout and the text lookup by position behave the
 * same in every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
class LoginTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun backend() {
        Backend.start()
        Backend.reset()
        // These statics outlive a test inside the same process, so they are reset here; otherwise
        // a home screen launched in this test would act on an earlier test's startup state.
        MainActivity.startupChecked = false
        MainActivity.pendingUpdate = null
        // Clearing the session makes every test start signed out; the refusal tests assert that it
        // is still null afterwards.
        AuthManager.setSession(null)
    }

    /**
     * The "from" extra is what the opened screen reports in its analytics event; "library" is used
     * unless a test needs another source.
     */
    private fun open(from: String = "library") =
        Host.launch(Intent(app, LoginActivity::class.java).putExtra("from", from)) as LoginActivity

    /** A link coming back to the app, as the browser or the main app sends it. */
    private fun deliver(uri: String) {
        // The intent is started from the application rather than an activity, so Android requires
        // FLAG_ACTIVITY_NEW_TASK.
        app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        Host.followStartedActivities()
    }

    private fun externalLink(): Uri {
        // Polls until some intent has left the app, following activity starts on each round so
        // that a hop through an in-app activity is not missed; the data of the latest one is
        // returned.
        Host.waitFor("a link opened outside") { Host.followStartedActivities(); Host.externalIntents.isNotEmpty() }
        return Host.externalIntents.last().data!!
    }

    private fun signedIn(login: Activity): Session {
        // The login screen finishes itself on success, so finishing is the signal; the session is
        // then read and must be non-null.
        Host.waitFor("sign-in") { login.isFinishing }
        return AuthManager.session.value!!
    }

    /** Types into the screen's text fields, in order. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun type(activity: Activity, vararg values: String) {
        val fields = ArrayList<SemanticsNode>()
        fun visit(node: SemanticsNode) {
            // Any node that accepts SetText is an editable field; the depth-first walk yields the
            // fields in tree order, and that is the order the values are matched to.
            if (SemanticsActions.SetText in node.config) fields += node
            node.children.forEach(::visit)
        }
        (activity as ComponentActivity).composeScene!!.semanticsOwners.forEach { visit(it.unmergedRootSemanticsNode) }
        // Value i goes to field i: passing more values than fields throws an index error, while
        // passing fewer leaves the later fields as they were.
        values.forEachIndexed { i, v -> fields[i].config[SemanticsActions.SetText].action!!(AnnotatedString(v)) }
        // Renders so the typed text reaches the screen before the next tap reads it.
        Host.render(activity)
    }

    @Test
    fun screenShowsEveryWayInAndCountsTheOpen() {
        // The pending list is cleared and the screen opened while holding Analytics' monitor, so
        // the filter below sees only events produced by this open.
        val login = synchronized(Analytics) {
            Analytics.pending.clear()
            open("player").also {
                val opened = Analytics.pending.filter { e -> e.getString("event") == "player_login_opened" }
                // Exactly one open event is expected, and it carries the "player" source passed to
                // open.
                assertEquals(listOf("player"), opened.map { e -> e.getJSONObject("properties").getString("from") })
            }
        }
        // The labels of the title, both fields, the three sign-in buttons and the demo link must
        // all be on screen at once.
        for (text in listOf("ورود به زیبو", "ایمیل", "رمز", "ورود با گوگل", "ورود با برنامه‌ی زیبو", "ورود از سایت زیبو", "اول یه فیلم نمونه ببینم")) {
            assertTrue(text, Host.findText(login, text))
        }
    }

    @Test
    fun webLoginCallbackSignsIn() {
        val login = open()
        Host.tapText(login, "ورود از سایت زیبو")
        // The website button opens the browser at the login page, with the player source and the
        // app's callback address as query parameters.
        assertEquals("https://web.example/login?source=player&cb=viwaplayer://auth/callback", externalLink().toString())
        val token = Backend.addUser("Sara Ahmadi", "sara@mail.example")
        // The backend token arrives as the cookie parameter of the callback link, which signs in
        // as the user just added.
        deliver("viwaplayer://auth/callback?cookie=$token")
        assertEquals("Sara Ahmadi", signedIn(login).name)
    }

    @Test
    fun googleRoundTripSignsInAndKeepsTheSession() {
        val login = open()
        Host.tapText(login, "ورود با گوگل")
        // The browser follows the login page to its redirect back into the app.
        val page = URL(externalLink().toString() + "&name=Reza%20Karimi").openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header (the link back into the app) can be
        // read and delivered as the browser would deliver it.
        page.instanceFollowRedirects = false
        deliver(page.getHeaderField("Location"))
        val session = signedIn(login)
        assertEquals("Reza Karimi", session.name)
        // A SecurePrefs built with the default key scheme reads the same store the app wrote to,
        // so finding the token there shows the session was persisted.
        val prefs = SecurePrefs.create(app, KeySpecBuilder(app).defaultScheme().build())
        assertEquals(session.token, prefs.getString("token", null))
    }

    @Test
    fun mainAppLinkSignsInOnlyWithItsOwnState() {
        val login = open()
        Host.tapText(login, "ورود با برنامه‌ی زیبو")
        // The button starts an activity inside the main app's package, and its link carries a code
        // challenge and a state value.
        val started = shadowOf(app).nextStartedActivity
        assertEquals("com.example.app", started.`package`)
        val link = started.data!!
        // The backend issues a code bound to the challenge the screen sent.
        val code = Backend.issuePlayerLinkCode("nika@mail.example", link.getQueryParameter("code_challenge")!!)
        // A mismatched state must be refused with the retry message and must leave no session.
        deliver("viwaplayer://auth/viwa?code=$code&state=other")
        Host.waitFor("refusal") { Host.findText(login, "ورود انجام نشد؛ دوباره امتحان کن.") }
        assertNull(AuthManager.session.value)
        // The same code, sent with the screen's own state, then signs in.
        deliver("viwaplayer://auth/viwa?code=$code&state=${link.getQueryParameter("state")}")
        assertEquals("nika@mail.example", signedIn(login).email)
    }

    @Test
    fun mainAppMissingShowsError() {
        // With activity checking on, Robolectric throws ActivityNotFoundException when no activity
        // resolves the intent, which is the case for the main app here.
        shadowOf(app).checkActivities(true)
        val login = open()
        Host.tapText(login, "ورود با برنامه‌ی زیبو")
        Host.waitFor("error") { Host.findText(login, "برنامه روی این گوشی باز نشد.") }
    }

    @Test
    fun emailSignUpFromHomeShowsTheUser() {
        val home = Host.launch(Host.launcherIntent())
        // The home screen's sign-in button starts LoginActivity, which is picked up as the top
        // activity once started activities are followed.
        Host.tapText(home, "ورود")
        Host.followStartedActivities()
        val login = Host.top() as LoginActivity
        Host.tapText(login, "حساب نداری؟ بساز")
        Host.waitFor("sign-up sheet") { Host.findText(login, "نام") }
        // The values are name, email and password, in the order the sign-up fields appear; a
        // 5-letter password is below the 8-letter minimum, so the sheet shows the length refusal.
        type(login, "Sara Ahmadi", "sara@mail.example", "short")
        Host.tapText(login, "ساخت حساب")
        Host.waitFor("refusal") { Host.findText(login, "رمز باید دست‌کم ۸ حرف باشه.") }
        type(login, "Sara Ahmadi", "sara@mail.example", "secret123")
        Host.tapText(login, "ساخت حساب")
        signedIn(login)
        // Signing in finishes the login screen and returns to home, which must then show the
        // user's first name.
        Host.followStartedActivities()
        Host.waitFor("the user on the home screen") { Host.findText(home, "Sara") }
    }

    @Test
    fun demoOpensThePlayer() {
        Host.tapText(open(), "اول یه فیلم نمونه ببینم")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component?.className)
        // The demo link opens the player on the default demo URL without any sign-in.
        assertEquals(PlayerLauncher.DefaultDemoUrl, started.dataString)
    }

    @Test
    fun closeAndBackFinish() {
        val login = open()
        Host.tapText(login, "بستن")
        assertTrue(login.isFinishing)
        val again = open()
        again.onBackPressedDispatcher.onBackPressed()
        assertTrue(again.isFinishing)
    }

    @Test
    fun callbackPathsOtherThanTheThreeAreRefused() {
        val token = Backend.addUser("Sara", "sara@mail.example")
        val login = open()
        // A valid cookie on an unknown callback path is still refused, so the path alone decides
        // whether the link is acted on.
        deliver("viwaplayer://auth/other?cookie=$token")
        Host.waitFor("refusal") { Host.findText(login, "ورود انجام نشد؛ دوباره امتحان کن.") }
        assertNull(AuthManager.session.value)
    }

    @Test
    fun serverRefusalsBecomeMessages() = runBlocking {
        Backend.addUser("Sara", "sara@mail.example", "secret123")
        // Both calls return failed Results; the wrong password and the already used email each map
        // to their own message.
        val wrong = AuthManager.signInWithEmail("sara@mail.example", "nope").exceptionOrNull()!!
        val taken = AuthManager.signUpWithEmail("S", "sara@mail.example", "secret456").exceptionOrNull()!!
        assertEquals("ایمیل یا رمز درست نیست.", AuthManager.toUserMessage(wrong))
        assertEquals("با این ایمیل قبلاً حساب ساخته شده؛ وارد شو.", AuthManager.toUserMessage(taken))
    }

    @Test
    fun welcomeUsesTheFirstName() {
        val login = open()
        // The welcome toast uses the first word of the name; a session with no name gets the
        // general text instead.
        login.onSignedIn(Session("t", "u", "Sara Ahmadi", null, false))
        assertEquals("خوش اومدی Sara!", ShadowToast.getTextOfLatestToast())
        login.onSignedIn(Session("t", "u", null, null, false))
        assertEquals("وارد شدی!", ShadowToast.getTextOfLatestToast())
    }
}
