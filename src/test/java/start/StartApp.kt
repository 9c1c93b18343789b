/*
 * Starts the built app in Robolectric the way a device would and records what it shows. start()
 * sets the device qualifiers, starts backend.Backend by reflection if present, prepares shared
 * storage and the media store, and optionally grants the video permissions. It then launches the
 * intent built from system properties, or else the launcher intent. After that it advances the
 * looper in 0.1 s steps, letting Host.followStartedActivities apply each activity change. The
 * frame of each screen being left becomes the next screen-N.png, the last top screen is written at
 * the end, and intents sent outside the app are printed.
 */
package start

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.Host

/**
 * The start: `mvn -q -Pstart test` builds the app and starts it as Android does. Robolectric makes the Application
 * named in the manifest; this starts the backend stand-in (backend.Backend, when present), launches the launcher
 * activity or the one that `-Dintent=<uri>` (with -Daction, -Dtype, -Dtext) resolves to, runs the main looper for
 * -Dseconds (5) of its clock, following the activities the app starts, and writes each screen shown to
 * target/start/screen-N.png. -Dqualifiers sets the device (Robolectric qualifiers, default a 411x891 dp phone).
 * The device's videos are served by the media store stand-in: -Dvideos=<folder> copies the files under that folder
 * (sub-folders kept) into the device's shared storage first; -Dgrant=true grants the video permissions before launch.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        // Set before anything is launched, so the first activity is created with this
        // configuration.
        RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers") ?: "w411dp-h891dp-port-xhdpi")
        startBackend()
        // A blank -Dvideos means no folder; storage and the media store are set up either way.
        Host.mediaStore(System.getProperty("videos")?.takeIf { it.isNotBlank() }?.let(::File))
        // As an install with all permissions granted would have them.
        if (System.getProperty("grant") == "true") shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_VISUAL_USER_SELECTED",
            "android.permission.READ_EXTERNAL_STORAGE",
        )
        val out = File("target/start")
        out.mkdirs()
        // Earlier screens are deleted so numbering from 1 does not mix with old files; listFiles
        // gives null when the folder cannot be read.
        out.listFiles { f -> f.name.startsWith("screen-") }?.forEach { it.delete() }

        val intent = commandLineIntent() ?: Host.launcherIntent()
        println("start: $intent")
        var shown = Host.launch(intent)
        var screens = 0
        // A screen as the user sees it: the drawn frame and the texts on it.
        fun capture(activity: Activity): () -> Unit {
            val png = (activity as? ComponentActivity)?.renderFrame()
            // Host.texts fails for an activity that is not a ComponentActivity, and the printed
            // line then carries no texts.
            val texts = runCatching { Host.texts(activity).joinToString(" | ") { it.text } }.getOrDefault("")
            return {
                if (png != null) {
                    val file = File(out, "screen-${++screens}.png")
                    file.writeBytes(png)
                    println("screen: ${file.path} (${activity.javaClass.simpleName}) $texts".take(400))
                }
            }
        }

        val seconds = System.getProperty("seconds")?.toDouble() ?: 5.0
        val started = shadowOf(RuntimeEnvironment.getApplication())
        // Each step is 0.1 s of looper clock: 5 seconds give 50 steps, and 2.34 gives 23.
        var steps = Math.round(seconds * 10)
        while (steps-- > 0) {
            Host.idle(0.1)
            // Before the app's next activity (or the one below) comes up, the current screen is kept.
            val leaving = if (started.peekNextStartedActivity() != null || shown.isFinishing) capture(shown) else null
            Host.followStartedActivities()
            val top = Host.top()
            // The held frame is written only when the top really changed; when the started intent
            // went to another app, the top stays and the frame is dropped.
            if (top !== shown) {
                leaving?.invoke()
                // With no activity left, the loop ends early.
                shown = top ?: break
            }
        }
        // The final screen is always written, even if an earlier capture showed the same activity.
        Host.top()?.let { capture(it)() }
        Host.externalIntents.forEach { println("external: $it") }
    }

    private fun startBackend() {
        val cls = try {
            Class.forName("backend.Backend")
        } catch (e: ClassNotFoundException) {
            // With no backend class on the classpath, nothing starts and nothing is printed.
            return
        }
        val start = cls.getMethod("start")
        // A Kotlin object's start without @JvmStatic is an instance method reached through its
        // INSTANCE field; a static start is invoked with a null receiver.
        val instance = if (java.lang.reflect.Modifier.isStatic(start.modifiers)) null else cls.getField("INSTANCE").get(null)
        start.invoke(instance)
        println("backend: started")
    }

    /** -Dintent=<uri> (an `intent:` URI, or data for ACTION_VIEW / -Daction), -Dtype=<mime>, -Daction=SEND -Dtext=<text>. */
    private fun commandLineIntent(): Intent? {
        val uri = System.getProperty("intent")?.takeIf { it.isNotBlank() }
        val action = System.getProperty("action")?.takeIf { it.isNotBlank() }
        if (uri == null && action == null) return null
        // A full intent URI carries its own action, type and extras, so -Daction, -Dtype and
        // -Dtext are not applied to it.
        if (uri != null && (uri.startsWith("intent:") || uri.contains("#Intent;"))) return Intent.parseUri(uri, Intent.URI_INTENT_SCHEME)
        // Short names gain the android.intent.action. prefix, so SEND becomes
        // android.intent.action.SEND. Names containing a dot are used as given, and with no
        // -Daction the intent is ACTION_VIEW.
        val intent = Intent(action?.let { if ('.' in it) it else "android.intent.action.$it" } ?: Intent.ACTION_VIEW)
        // -Dtype wins, then the type guessed from the URI, then text/plain for SEND. For example,
        // a file URI ending in .MKV with no -Dtype gets video/x-matroska.
        val type = System.getProperty("type") ?: uri?.let(::guessType) ?: if (intent.action == Intent.ACTION_SEND) "text/plain" else null
        // Without a URI only the type is set, as for a SEND of text.
        if (uri != null) intent.setDataAndType(Uri.parse(uri), type) else intent.type = type
        System.getProperty("text")?.let { intent.putExtra(Intent.EXTRA_TEXT, it) }
        return intent
    }

    // What a file manager or browser says of a video link: its type by extension.
    private fun guessType(uri: String): String? {
        // A string without a scheme, such as a bare path, gets no type.
        val scheme = Uri.parse(uri).scheme ?: return null
        if (scheme !in setOf("file", "content", "http", "https")) return null
        // Extensions are compared in lower case; a last segment without a dot yields "", which
        // falls to null.
        return when (Uri.parse(uri).lastPathSegment?.substringAfterLast('.', "")?.lowercase()) {
            "mp4", "m4v" -> "video/mp4"
            "mkv" -> "video/x-matroska"
            "webm" -> "video/webm"
            "mov" -> "video/quicktime"
            "avi" -> "video/x-msvideo"
            "3gp" -> "video/3gpp"
            "ts" -> "video/mp2t"
            "m3u8" -> "application/x-mpegURL"
            "mpd" -> "application/dash+xml"
            else -> null
        }
    }
}
