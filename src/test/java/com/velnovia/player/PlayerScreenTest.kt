package com.velnovia.player

import android.content.Context
import backend.Backend
import com.velnovia.player.player.PlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.Host

@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)

    @Before
    fun backend() {
        Backend.start()
        Backend.reset()
        MainActivity.startupChecked = false
        MainActivity.pendingUpdate = null
    }

    @Test
    fun linkPanelRejectsTextWithoutLinkAndPlaysRecentLink() {
        prefs.edit().putString("recentLinks", "https://cdn.example/old.mp4\nhttps://cdn.example/ep2.mp4").commit()
        val home = Host.launch(MainActivity::class.java)
        Host.tapText(home, "پخش از لینک")
        Host.tapText(home, "پخش")
        assertTrue(Host.findText(home, "این لینک درست نیست"))
        assertEquals(null, shadowOf(app).nextStartedActivity)

        Host.tapText(home, "https://cdn.example/ep2.mp4")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component?.className)
        assertEquals("https://cdn.example/ep2.mp4", started.dataString)
        assertEquals("https://cdn.example/ep2.mp4\nhttps://cdn.example/old.mp4", prefs.getString("recentLinks", null))
        assertFalse(Host.findText(home, "لینک‌های اخیر"))
    }
}
