/*
 * Robolectric tests of the video library on the home screen: grouping files from the device store
 * into folders, sorting, search, the continue-watching row and the storage permission flow. Each
 * test writes small files under the root from Host.mediaStore, grants the video permission,
 * launches MainActivity, and waits until its state has folders. setUp clears the startup flag and
 * the WatchDatabase instance, which would otherwise carry over between tests.
 */
package com.velnovia.player

import android.provider.MediaStore
import android.provider.Settings
import app.filepicker.normalizeSearchText
import app.playback.WatchDatabase
import app.playback.WatchEntry
import app.player.media.VideoLibraryLoader
import backend.Backend
import com.velnovia.player.player.PlayerActivity
import java.io.File
import kotlinx.coroutines.runBlocking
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
class LibraryTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var root: File
    /**
     * The name the loader is expected to give the storage root folder, as the grouping test shows.
     */
    private val phone = "\u062d\u0627\u0641\u0638\u0647\u200c\u06cc \u06af\u0648\u0634\u06cc"

    @Before
    fun setUp() {
        Backend.start()
        MainActivity.startupChecked = false
        WatchDatabase.instance = null
        // Host.mediaStore gives the storage root whose files the content resolver lists.
        root = Host.mediaStore()
    }

    /** A small video file in the device's storage, modified [minutesAgo]. */
    private fun video(path: String, minutesAgo: Int = 1) = File(root, path).apply {
        // Creates parent folders, writes 64 zero bytes and backdates the modified time by
        // minutesAgo minutes, which decides the folder order.
        parentFile!!.mkdirs()
        writeBytes(ByteArray(64))
        setLastModified(System.currentTimeMillis() - minutesAgo * 60_000L)
    }

    private fun grant() = shadowOf(app).grantPermissions("android.permission.READ_MEDIA_VIDEO")

    private fun home(): MainActivity {
        val home = Host.launch(Host.launcherIntent()) as MainActivity
        // Waits until the loader has put folders into the state, so text checks see the list.
        Host.waitFor("library") { home.currentState().folders.isNotEmpty() }
        return home
    }

    @Test
    fun foldersNewestFirstOpenToTheirVideosAndPlay() {
        video("intro.mp4", 50)
        video("Movies/Friends/s01e01.mp4", 10)
        video("Movies/Friends/s01e03.mp4", 30)
        video("Download/Friends/s01e02.mp4", 5)
        grant()
        val home = home()
        val texts = Host.texts(home).map { it.text }
        // Folders sort by their newest video: Download at 5 minutes, Movies at 10, the root at 50.
        // Their rows must appear in that order, and a missing row gives -1, which fails the test.
        val order = listOf("۱ ویدیو  ·  Download", "۲ ویدیو  ·  Movies", phone).map { s -> texts.indexOfFirst { s in it } }
        assertTrue(texts.toString(), -1 !in order && order == order.sorted())

        // The row shows its video count and the parent hint Movies, for the Movies/Friends folder.
        Host.tapText(home, "۲ ویدیو  ·  Movies")
        assertTrue(Host.findText(home, "s01e03.mp4"))
        Host.tapText(home, "s01e01.mp4")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component?.className)
        assertEquals("library", started.getStringExtra("source"))
        // The title is the file name without its extension, and the intent's data reads back as
        // the 64-byte file.
        assertEquals("s01e01", started.getStringExtra("title"))
        assertEquals(64, app.contentResolver.openInputStream(started.data!!)!!.use { it.readBytes().size })
    }

    @Test
    fun searchFindsVideosByNameAcrossFolders() {
        video("Movies/Friends.S01E01.mkv")
        video("Download/friends s01e02.mp4")
        video("Download/Other.mp4")
        grant()
        val home = home()
        Host.tapText(home, "جستجوی فیلم‌ها")
        // Upper-case input still finds both Friends files across folders and leaves Other.mp4 out.
        Host.typeText(home, "FRIENDS")
        assertTrue(Host.findText(home, "Friends.S01E01.mkv"))
        assertTrue(Host.findText(home, "friends s01e02.mp4"))
        assertFalse(Host.findText(home, "Other.mp4"))
    }

    @Test
    fun continueWatchingKeepsReadableUnfinishedEntries() {
        video("Movies/a.mp4")
        video("Movies/b.mp4")
        // Reads the store's ids so the entries can point at real content URIs for a.mp4 and b.mp4.
        val uris = app.contentResolver.query(MediaStore.Video.Media.getContentUri("external"),
            arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME), null, null, null)!!.use { c ->
            buildMap { while (c.moveToNext()) put(c.getString(1), "content://media/external/video/media/${c.getLong(0)}") }
        }
        fun entry(key: String, uri: String, position: Long, duration: Long = 1000) =
            WatchEntry(key, uri, null, key, duration, position, System.currentTimeMillis(), null, null, null, null, 0, 1f)
        val db = WatchDatabase.getInstance(app)
        db.save(entry("half", uris.getValue("a.mp4"), 400))
        db.save(entry("finished", uris.getValue("b.mp4"), 990))
        db.save(entry("deleted", "content://media/external/video/media/999", 100))
        db.save(entry("link", "https://cdn.example/ep1.mp4", 100))
        // Only half (400 of 1000) and the link are expected to stay. finished is at 990 of 1000,
        // deleted points at an id not in the store, and moved is a missing file with zero
        // duration.
        db.save(entry("moved", "file:///storage/emulated/0/gone.mp4", 10, 0))
        grant()
        val home = home()
        assertEquals(setOf("half", "link"), home.currentState().history.map { it.mediaKey }.toSet())
        // The continue-watching row shows them as cards.
        assertTrue(Host.findText(home, "half"))
    }

    @Test
    fun deniedAccessAsksThenLoadsAndOffersAllFiles() {
        video("Movies/a.mp4")
        // Launched without the permission, so the home screen asks for it first.
        val home = Host.launch(Host.launcherIntent()) as MainActivity
        Host.tapText(home, "اجازه دادن")
        Host.answerPermissions(home, "android.permission.READ_MEDIA_VIDEO")
        Host.waitFor("library") { Host.findText(home, "Movies") }
        val prompt = "زیرنویس‌های کنار فیلم خودکار پیدا بشن؟"
        // Once the library loads, a second prompt offers all-files access.
        assertTrue(Host.findText(home, prompt))
        Host.tapText(home, "اجازه دادن")
        Host.followStartedActivities()
        // Tapping allow on that prompt opens the system all-files access settings and hides the
        // prompt.
        assertTrue(Host.externalIntents.any { it.action == Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION })
        assertFalse(Host.findText(home, prompt))
    }

    @Test
    fun foldersAreGroupedAndDuplicateNamesToldApartByShortParentPath() {
        video("Friends/a.mp4")
        video("Movies/Friends/b.mp4")
        video("Movies/Friends/c.mp4")
        video("Series/2020/Very long collection name/US/Friends/d.mp4")
        // A zero-byte file is expected to be left out, so the Movies folder itself gets no entry.
        File(root, "Movies/empty.mp4").writeBytes(ByteArray(0))
        video("clip.mp4")
        val home = Host.launch(MainActivity::class.java)
        // Loads directly with VideoLibraryLoader and takes the folder list from the pair it
        // returns.
        val folders = runBlocking { VideoLibraryLoader(true, home).load() }.first
        // Maps each folder's path below the storage root to its name and hint.
        val hints = folders.associate { it.path!!.removePrefix("/storage/emulated/0") to (it.name to it.hint) }
        // A folder with a unique name has no hint. Duplicates get their parent path, cut from the
        // left with an ellipsis when long. Root files form a folder whose stripped path is empty.
        assertEquals(mapOf(
            "/Friends" to ("Friends" to null),
            "/Movies/Friends" to ("Friends" to "Movies"),
            "/Series/2020/Very long collection name/US/Friends" to ("Friends" to "…20/Very long collection name/US"),
            "" to (phone to null),
        ), hints)
        // The Movies/Friends folder holds b and c.
        assertEquals(2, folders.first { it.hint == "Movies" }.videos.size)
    }

    @Test
    fun searchIgnoresCaseAndArabicLetterForms() {
        // Arabic-form kaf and yeh with a doubled space are expected to normalize the same as
        // Persian-form text with one space.
        assertEquals(normalizeSearchText("کتاب یک"), normalizeSearchText("كتاب  يك"))
        assertEquals("friends s01", normalizeSearchText("FRIENDS S01"))
    }
}
