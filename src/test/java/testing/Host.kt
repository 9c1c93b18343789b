/*
 * Keeps its own back stack of Robolectric ActivityControllers, moves activities through their
 * lifecycles as Android would, and reads and drives their Compose screens through the semantics
 * tree. launch pushes a controller after pausing and stopping the current top.
 * followStartedActivities drains the intents the app started, reusing or launching activities or
 * recording them as external, then destroys finishing ones and resumes what lies below. The stack,
 * externalIntents and storageOf live in this object across tests, so live() drops an earlier
 * Application's controllers before every use. Screen helpers render a frame first, so texts,
 * bounds and taps match what was last drawn.
 */
package testing

import android.app.Activity
import android.app.Application
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import mediastore.MediaStoreProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.android.controller.ActivityController

/**
 * Runs the app's activities under Robolectric as Android would, and reads and taps their Compose screens.
 * Robolectric has already made the Application named in the manifest when a test starts.
 */
object Host {

    /** A piece of text on screen (Text, EditableText or contentDescription) and its bounds in pixels. */
    data class TextNode(val text: String, val bounds: Rect)

    /**
     * Oldest first; the last entry is the top. Finishing entries stay until
     * followStartedActivities removes them or live() prunes them once destroyed.
     */
    private val controllers = ArrayList<ActivityController<out Activity>>()

    /** Intents that started an activity outside the app (browser, document picker …), seen by [followStartedActivities]. */
    val externalIntents = ArrayList<Intent>()

    /**
     * Every read of the stack goes through here, so entries of a destroyed activity or an earlier
     * Application never reach a caller.
     */
    private fun live(): MutableList<ActivityController<out Activity>> {
        // A new test has a new Application: what an earlier test left is dropped.
        val app = RuntimeEnvironment.getApplication()
        controllers.removeAll { it.get().application !== app || it.get().isDestroyed }
        /**
         * External intents are dropped only once nothing is left on the stack, so one run's
         * intents do not show up in the next.
         */
        if (externalIntents.isNotEmpty() && controllers.isEmpty()) externalIntents.clear()
        return controllers
    }

    /** The activity on top (the last launched that is not finishing), or null. */
    @JvmStatic
    fun top(): Activity? = live().lastOrNull { !it.get().isFinishing }?.get()

    /** Starts [cls] like Android does (create, start, resume, first frame) and returns it. */
    @JvmStatic
    @JvmOverloads
    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T {
        val stack = live()
        // The first activity of a test gets shared storage prepared before it is created.
        if (stack.isEmpty()) phoneStorage()
        // The previous top is paused and stopped before the new one is created; a finishing top is
        // left for followStartedActivities to destroy.
        stack.lastOrNull()?.get()?.takeIf { !it.isFinishing }?.let { previous -> controllerOf(previous).pause().stop() }
        // Without an intent, the activity gets an explicit one naming its class.
        val controller = Robolectric.buildActivity(cls, intent ?: Intent(RuntimeEnvironment.getApplication(), cls))
        stack.add(controller)
        controller.setup()
        // Due work runs and a first frame is drawn before the activity is returned, so its screen
        // can be read at once.
        idleMain()
        render(controller.get())
        return controller.get()
    }

    /** Starts the app's activity that [intent] resolves to (explicit, or by the manifest's intent filters). */
    @JvmStatic
    fun launch(intent: Intent): Activity {
        val cls = resolve(intent) ?: error("no activity of the app for $intent")
        return launch(cls, intent)
    }

    /** The intent Android's launcher sends: MAIN/LAUNCHER of this package. */
    @JvmStatic
    fun launcherIntent(): Intent {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // The first launcher activity the package manager lists is chosen.
        val info = app.packageManager.queryIntentActivities(intent, 0).firstOrNull()
            ?: error("the manifest has no launcher activity")
        // Naming the class makes the intent explicit, so resolve takes the component path for it.
        return intent.setClassName(app.packageName, info.activityInfo.name)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /** The app's activity class that [intent] resolves to, or null when it is for another app. */
    @JvmStatic
    fun resolve(intent: Intent): Class<out Activity>? {
        val app = RuntimeEnvironment.getApplication()
        // An explicit component of this package wins. Otherwise default-category matches come
        // before all matches, and the first activity of this package among them is taken; an
        // intent that only another app or no app handles returns null.
        val name = intent.component?.takeIf { it.packageName == app.packageName }?.className
            ?: app.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                .plus(app.packageManager.queryIntentActivities(intent, 0))
                .firstOrNull { it.activityInfo.packageName == app.packageName }?.activityInfo?.name
            ?: return null
        // The class is loaded and initialised through Host's class loader, and the manifest name
        // is cast without a check.
        @Suppress("UNCHECKED_CAST")
        return Class.forName(name, true, Host::class.java.classLoader) as Class<out Activity>
    }

    /**
     * Gives the device its shared storage, as a phone has (Environment.getExternalStorageDirectory, mounted), and, as on
     * a phone, no all-files access until the user allows it in Settings. Returns the storage root.
     */
    private fun phoneStorage(): File {
        val app = RuntimeEnvironment.getApplication()
        // And its native library folder, which Android always sets and Robolectric leaves null.
        app.applicationInfo.run { if (nativeLibraryDir == null) nativeLibraryDir = File(dataDir, "lib").path }
        // Storage is set up once per Application: later calls return the current root and leave
        // its files in place.
        if (storageOf === app) return Environment.getExternalStorageDirectory()
        storageOf = app
        // And its native library folder, which Android always sets and Robolectric leaves null.
        app.applicationInfo.run { if (nativeLibraryDir == null) nativeLibraryDir = File(dataDir, "lib").path }
        // MODE_DEFAULT leaves the all-files operation to the permission check instead of allowing
        // it outright.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_DEFAULT)
        // A new test has a new device: what an earlier test left in the storage is dropped.
        return ShadowEnvironment.addExternalDir("emulated/0").also {
            // The folder is wiped and recreated, then made the external storage directory and
            // reported as mounted.
            it.deleteRecursively()
            it.mkdirs()
            ShadowEnvironment.setExternalStorageDirectory(it.toPath())
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        }
    }

    /**
     * The Application whose storage phoneStorage last prepared, compared by identity.
     */
    private var storageOf: Application? = null

    /**
     * Registers the media store stand-in (mediastore.MediaStoreProvider, authority "media") over the device's shared
     * storage and copies the files under [from] into it, sub-folders and modified times kept. Returns the storage root,
     * where a test may write its videos.
     */
    @JvmStatic
    @JvmOverloads
    fun mediaStore(from: File? = null): File {
        val root = phoneStorage()
        // Storage is prepared before the provider is registered over it.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        from?.walkTopDown()?.filter { it.isFile }?.forEach { file ->
            val copy = File(root, file.relativeTo(from).path)
            file.copyTo(copy, overwrite = true).setLastModified(file.lastModified())
        }
        return root
    }

    /** Runs the main looper until [check] holds; fails after 10 s of real time, naming [what]. */
    @JvmStatic
    fun waitFor(what: String, check: () -> Boolean) {
        // The deadline is in real time, not looper time, so background threads' work counts. Each
        // round runs 0.1 s of looper clock and sleeps 20 ms.
        val end = System.currentTimeMillis() + 10_000
        // check is tried before any idling, so a condition that already holds returns at once.
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            idle(0.1)
            Thread.sleep(20)
        }
    }

    /** Runs the main looper for [seconds] of its clock in 16 ms steps; the activities draw their frames as on Android. */
    @JvmStatic
    fun idle(seconds: Double) {
        val looper = shadowOf(Looper.getMainLooper())
        // Split into 16 ms steps so frames fall as on Android: 0.25 s is fifteen 16 ms steps and a
        // last one of 10 ms. Zero or less does nothing.
        var left = (seconds * 1000).toLong()
        while (left > 0) {
            val step = minOf(16L, left)
            looper.idleFor(Duration.ofMillis(step))
            left -= step
        }
    }

    /** Runs what the main looper has due now. */
    @JvmStatic
    fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Does what Android does with activities the app started and the ones that finished: an intent for the app's own
     * activity brings its running instance (singleTop/singleTask: onNewIntent) or a new one to the top; one for another
     * app goes to [externalIntents]; a finishing activity is destroyed and the one below it resumed.
     * Returns true when the top activity changed.
     */
    @JvmStatic
    fun followStartedActivities(): Boolean {
        // The top before any change, to report whether it changed.
        val before = live().lastOrNull()?.get()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            // Intents started during launches inside this loop join the same queue and are handled
            // in this call.
            val intent = app.nextStartedActivity ?: break
            val cls = resolve(intent)
            if (cls == null) {
                externalIntents.add(intent)
                continue
            }
            // The newest instance of the class that is not finishing, if any.
            val running = live().lastOrNull { it.get().javaClass == cls && !it.get().isFinishing }
            val launchMode = RuntimeEnvironment.getApplication().packageManager
                .getActivityInfo(android.content.ComponentName(RuntimeEnvironment.getApplication(), cls), 0).launchMode
            // singleTask and singleInstance reuse an instance anywhere in the stack, and singleTop
            // only the one on top. Any other case launches a new instance.
            val reuse = running != null && (launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK ||
                launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_INSTANCE ||
                (launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP && running === live().last()))
            if (reuse) {
                val stack = live()
                // singleTask clears the activities above it.
                stack.subList(stack.indexOf(running) + 1, stack.size).toList().forEach { it.get().finish(); it.pause().stop().destroy() }
                running!!.newIntent(intent)
                // A reused activity that had been paused and stopped is started and resumed again.
                if (!running.get().isResumed()) running.start().resume()
            } else {
                // launch pauses and stops the current top first.
                launch(cls, intent)
            }
        }
        // Finished activities go; the one below comes back.
        while (true) {
            val stack = live()
            // Finishing activities are taken from the top down, one per round, until none is left.
            val finishing = stack.lastOrNull { it.get().isFinishing } ?: break
            val wasTop = finishing === stack.last()
            finishing.pause().stop().destroy()
            stack.remove(finishing)
            // Only when the top itself went is the one below restarted and resumed; a finishing
            // activity lower down is removed without touching the top.
            if (wasTop) stack.lastOrNull()?.let { if (!it.get().isResumed()) it.restart().resume() }
        }
        // Work posted by the lifecycle calls runs before the top is compared.
        idleMain()
        return top() !== before
    }

    /**
     * An activity that is not a ComponentActivity always reads as not resumed.
     */
    private fun Activity.isResumed(): Boolean =
        (this as? ComponentActivity)?.lifecycle?.currentState?.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED) ?: false

    @Suppress("UNCHECKED_CAST")
    private fun controllerOf(activity: Activity): ActivityController<Activity> =
        live().first { it.get() === activity } as ActivityController<Activity>

    /**
     * Frames, scenes and taps need a ComponentActivity; any other activity fails here.
     */
    private fun host(activity: Activity): ComponentActivity =
        activity as? ComponentActivity ?: error("$activity is not a ComponentActivity")

    /** Draws a frame of the activity's screen now (pending recomposition, layout, effects). */
    @JvmStatic
    fun render(activity: Activity) {
        // State written since the last frame is applied first (JetBrains Compose leaves that to the AWT thread, which
        // raced the frame); the recomposer it wakes runs on the main looper, before the frame as on Android.
        Snapshot.sendApplyNotifications()
        idleMain()
        host(activity).renderFrame()
        // Work the frame posted runs before returning.
        idleMain()
    }

    /** Writes the activity's screen to [file] as a PNG and returns the file. */
    @JvmStatic
    fun screenshot(activity: Activity, file: File): File {
        // Only due work runs here; no frame is rendered first, unlike tap and texts.
        idleMain()
        return host(activity).writeScreen(file)
    }

    /** Taps at ([x], [y]) pixels, then lets the app react (looper and a frame). */
    @JvmStatic
    fun tap(activity: Activity, x: Float, y: Float) {
        // A frame is drawn first so the coordinates match the current layout, and another after so
        // the reaction is drawn.
        render(activity)
        host(activity).tap(x, y)
        render(activity)
    }

    /** Every text on the activity's screen, in layout order, with its bounds in pixels. */
    @OptIn(ExperimentalComposeUiApi::class)
    @JvmStatic
    fun texts(activity: Activity): List<TextNode> {
        render(activity)
        // An activity without a Compose scene has no texts.
        val scene = host(activity).composeScene ?: return emptyList()
        val found = ArrayList<TextNode>()
        fun visit(node: SemanticsNode) {
            val config = node.config
            // A node's texts, editable text and content descriptions are joined with spaces: Text
            // "Play" with description "start" reads "Play start".
            val parts = (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
                listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
                (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())
            // Nodes are visited parent before children, so a container's own text comes before its
            // children's. Nodes without text add nothing, but their children are still visited.
            if (parts.isNotEmpty()) found.add(TextNode(parts.joinToString(" "), node.boundsInWindow))
            node.children.forEach(::visit)
        }
        scene.semanticsOwners.forEach { visit(it.rootSemanticsNode) }
        return found
    }

    /** Types [text] into the text field on screen (the focused one, else the first), as the keyboard would. */
    @OptIn(ExperimentalComposeUiApi::class)
    @JvmStatic
    fun typeText(activity: Activity, text: String) {
        render(activity)
        fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)
        val fields = host(activity).composeScene?.semanticsOwners.orEmpty().flatMap { nodes(it.rootSemanticsNode) }
            .filter { SemanticsActions.SetText in it.config }
        // A focused field wins, otherwise the first in tree order; no field at all fails the test.
        val field = fields.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true } ?: fields.firstOrNull()
            ?: throw AssertionError("no text field on screen")
        // SetText replaces the field's whole content in one step; a field whose action is null is
        // left unchanged.
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        render(activity)
    }

    /** The first text node equal to [text], else the first containing it, or null. */
    @JvmStatic
    fun textNode(activity: Activity, text: String): TextNode? {
        val all = texts(activity)
        return all.firstOrNull { it.text == text } ?: all.firstOrNull { text in it.text }
    }

    /** Whether [text] is on the activity's screen (equal to, or part of, a text node). */
    @JvmStatic
    fun findText(activity: Activity, text: String): Boolean = textNode(activity, text) != null

    /** Taps the middle of the text node that [textNode] finds; fails when the text is not on screen. */
    @JvmStatic
    fun tapText(activity: Activity, text: String) {
        val node = textNode(activity, text)
            ?: throw AssertionError("\"$text\" is not on screen; texts: ${texts(activity).map { it.text }}")
        // Bounds are window pixels, the same space tap uses.
        tap(activity, node.bounds.center.x, node.bounds.center.y)
    }

    /**
     * Answers the activity's last permission request as a user would: grants [granted] (ShadowApplication.grantPermissions),
     * then delivers onRequestPermissionsResult with each requested permission's current state.
     */
    @JvmStatic
    fun answerPermissions(activity: Activity, vararg granted: String) {
        val app = RuntimeEnvironment.getApplication()
        // Grants come first so the state check below sees them.
        if (granted.isNotEmpty()) shadowOf(app).grantPermissions(*granted)
        val request = shadowOf(activity).lastRequestedPermission ?: error("no permission request from $activity")
        // Each requested permission reports its state now: granted ones as granted, the others as
        // whatever the app already held.
        val results = request.requestedPermissions.map { app.checkSelfPermission(it) }.toIntArray()
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        // The activity's reaction to the result is drawn before returning.
        render(activity)
    }
}
