/*
 * Robolectric tests of app start: the home screen from the launcher intent, account restore from
 * encrypted prefs in App.onCreate, sign-out, the update banner, shared links and the event upload
 * on stop. Each test starts from a reset Backend and clears MainActivity's static startup flags.
 * Restore tests write the prefs with the same SecurePrefs key spec and call app.onCreate again.
 * They then wait on AuthManager, because the network checks finish later.
 */
package com.velnovia.player

import account.login.AuthManager
import account.login.Session
import android.content.Context
import android.content.Intent
import backend.Backend
import com.velnovia.player.player.PlayerActivity
import keys.KeySpecBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import secure.SecurePrefs
import testing.Host

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    private val app get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun backend() {
        Backend.start()
        Backend.reset()
        // Robolectric keeps one class loader for the whole class: what a process would start
        // afresh is reset here.
        MainActivity.startupChecked = false
        MainActivity.pendingUpdate = null
    }

    /**
     * Opens the account prefs with the default key scheme, which App.onCreate is expected to read.
     */
    private fun accountPrefs() = SecurePrefs.create(app, KeySpecBuilder(app).defaultScheme().build())

    @Test
    fun launcherShowsHomeWithPermissionRequest() {
        val home = Host.launch(Host.launcherIntent())
        assertTrue(home is MainActivity)
        assertTrue(Host.findText(home, "Viwa Player"))
        assertTrue(Host.findText(home, "فیلم‌های گوشی‌ات رو نشونم بده"))
        assertTrue(Host.findText(home, "اجازه دادن"))
    }

    @Test
    fun accountChipOpensTheCardOnThePermissionScreenAndSignsOut() {
        AuthManager.setSession(Session(Backend.addUser("Sara", "sara@mail.example"), "u1", "Sara", null, false))
        val home = Host.launch(Host.launcherIntent())
        // The account chip shows the session's name.
        Host.tapText(home, "Sara")
        Host.tapText(home, "خروج از حساب")
        // The sign-out request reaches the backend, after which the session is cleared and the
        // sign-in text returns.
        Host.waitFor("sign-out") { "POST /api/auth/sign-out" in Backend.requests() }
        assertNull(AuthManager.session.value)
        assertTrue(Host.findText(home, "ورود"))
    }

    @Test
    fun grantingVideoAccessLoadsTheLibrary() {
        val home = Host.launch(Host.launcherIntent())
        Host.tapText(home, "اجازه دادن")
        // Answers the pending permission request with the video permission granted.
        Host.answerPermissions(home, "android.permission.READ_MEDIA_VIDEO")
        // With no videos in storage the library shows its empty text, and the permission prompt is
        // gone.
        Host.waitFor("library") { Host.findText(home, "هنوز فیلمی روی گوشی پیدا نکردم") }
        assertFalse(Host.findText(home, "فیلم‌های گوشی‌ات رو نشونم بده"))
    }

    @Test
    fun sessionIsRestoredOnlyWithToken() {
        accountPrefs().edit().putString("userId", "u1").putString("name", "Sara").commit()
        app.onCreate()
        // A user id without a token restores no session.
        assertNull(AuthManager.session.value)

        accountPrefs().edit().putString("token", "t1").remove("userId").commit()
        app.onCreate()
        // With only a token the session is restored: its user id is empty and the name is kept
        // from prefs.
        assertEquals(Session("t1", "", "Sara", null, false), AuthManager.session.value)
    }

    @Test
    fun unreadablePrefsAreRecreatedOnce() {
        accountPrefs().edit().putString("token", "t1").commit()
        // The master key is lost (as after a restore to another phone): the old prefs can't be read.
        app.getSharedPreferences(KeySpecBuilder.KEYSTORE, Context.MODE_PRIVATE).edit().clear().commit()
        // onCreate is expected to replace the unreadable prefs with new empty ones rather than
        // fail. Afterwards prefs exist, the old token is gone and no one is signed in.
        app.onCreate()
        assertNotNull(AuthManager.prefs)
        assertNull(AuthManager.session.value)
        assertNull(AuthManager.prefs!!.getString("token", null))
    }

    @Test
    fun restoredSessionGetsPremiumFromSubscriptions() {
        val token = Backend.addUser("Sara", "sara@mail.example")
        Backend.makePremium("sara@mail.example")
        accountPrefs().edit().putString("token", token).putString("userId", "u1").commit()
        app.onCreate()
        // The premium flag arrives after a subscriptions check, so the test waits for it and then
        // checks that it was also written to prefs.
        Host.waitFor("premium") { AuthManager.session.value?.isPremium == true }
        assertTrue(accountPrefs().getBoolean("isPremium", false))
    }

    @Test
    fun expiredSessionIsSignedOutLocally() {
        accountPrefs().edit().putString("token", "unknown").putString("userId", "u1").commit()
        app.onCreate()
        // A token the backend does not know signs the user out and removes the token from prefs.
        Host.waitFor("sign-out") { AuthManager.session.value == null && accountPrefs().getString("token", null) == null }
    }

    @Test
    fun updateBannerShowsUntilDismissed() {
        Backend.setAppConfig("""{"versionCode":99,"version":"1.2","notes":["sharper subtitles"],"url":"https://updates.example/app.apk"}""")
        val home = Host.launch(Host.launcherIntent())
        Host.waitFor("banner") { Host.findText(home, "sharper subtitles") }
        // Dismissing the banner hides it and records the served version code 99 as
        // dismissedUpdate.
        Host.tapText(home, "بعداً")
        assertFalse(Host.findText(home, "sharper subtitles"))
        assertEquals(99, app.getSharedPreferences("player_prefs", Context.MODE_PRIVATE).getInt("dismissedUpdate", 0))
    }

    @Test
    fun sharedLinkPlaysAndIsRemembered() {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "watch this: https://cdn.example/ep1.mp4, thanks")
        Host.launch(send)
        // The share activity starts the player, read back from the shadow's queue of started
        // activities.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component?.className)
        assertEquals("https://cdn.example/ep1.mp4", started.dataString)
        assertEquals("shared_link", started.getStringExtra("source"))
        val recent = app.getSharedPreferences("player_prefs", Context.MODE_PRIVATE).getString("recentLinks", null)
        assertEquals("https://cdn.example/ep1.mp4", recent)
    }

    @Test
    fun stopSendsQueuedEvents() {
        val home = Host.launch(Host.launcherIntent())
        // Resetting after launch means only requests sent from finishing the activity are counted.
        Backend.reset()
        home.finish()
        Host.followStartedActivities()
        Host.waitFor("events upload") { "POST /api/v1/events" in Backend.requests() }
    }
}
