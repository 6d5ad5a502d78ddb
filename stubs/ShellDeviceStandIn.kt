// Stand-in for the phone side of the built-in shell: the helper process running as the `shell`
// uid behind Wireless debugging (adbd) and the system services it drives. It answers the app's
// IHanaShell calls the way the device does: virtual displays that show frames, an input queue
// that records every injected event with its display and pixels, activity starts into a task
// list, intents started with their extras, shell commands run with this machine's /bin/sh (an
// `am start --user` starts a package other users have), per-app audio modes, and devtools
// sockets served from this machine's Unix sockets.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.Surface
import com.dradedex.agent.shell.IHanaShell
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

open class ShellDeviceStandIn : IHanaShell.Stub() {

    /** One injected input event as the device's input system received it. */
    data class InputEvent(val displayId: Int, val kind: String, val xs: List<Int>, val ys: List<Int>, val keyCode: Int = 0)

    data class Display(val id: Int, val surface: Surface, val width: Int, val height: Int, val dpi: Int)

    val inputs = CopyOnWriteArrayList<InputEvent>()
    val displays = ConcurrentHashMap<Int, Display>()
    /** Packages started per display, newest last; the top one is "in front". */
    private val tasks = ConcurrentHashMap<Int, MutableList<Pair<Int, String>>>()
    private val audio = ConcurrentHashMap<String, String>()
    private val nextDisplay = AtomicInteger(2)
    private val nextTask = AtomicInteger(100)

    override fun createDisplay(surface: Surface?, width: Int, height: Int, dpi: Int): Int {
        if (surface == null || width <= 0 || height <= 0) return -1
        val id = nextDisplay.getAndIncrement()
        displays[id] = Display(id, surface, width, height, dpi)
        return id
    }

    override fun releaseDisplay(displayId: Int) {
        displays.remove(displayId)
        tasks.remove(displayId)
    }

    /** Composes one frame of [color] on [displayId]: the pixels go to [lastFrame], the surface is posted. */
    fun show(displayId: Int, color: Int) {
        val d = displays[displayId] ?: error("no display $displayId")
        val bitmap = Bitmap.createBitmap(d.width, d.height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(color)
        lastFrame = bitmap
        val canvas: Canvas = d.surface.lockCanvas(null)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        d.surface.unlockCanvasAndPost(canvas)
    }

    override fun finishDisplay(displayId: Int, keep: Array<String>?, close: Array<String>?): Bundle {
        val on = tasks[displayId].orEmpty().map { it.second }
        val kept = keep.orEmpty().filter { it in on }
        val closed = close.orEmpty().filter { it in on }
        kept.forEach { pkg -> tasks.getOrPut(0) { mutableListOf() }.add(nextTask.getAndIncrement() to pkg) }
        releaseDisplay(displayId)
        return Bundle().apply {
            putStringArray("kept", kept.toTypedArray())
            putStringArray("closed", closed.toTypedArray())
        }
    }

    private fun onDisplay(displayId: Int) = displayId == 0 || displays.containsKey(displayId)

    override fun tap(displayId: Int, x: Int, y: Int): Boolean {
        if (!onDisplay(displayId)) return false
        inputs += InputEvent(displayId, "tap", listOf(x), listOf(y))
        return true
    }

    override fun swipe(displayId: Int, xs: IntArray?, ys: IntArray?, durationMs: Long): Boolean {
        if (!onDisplay(displayId) || xs == null || ys == null || xs.size != ys.size || xs.isEmpty()) return false
        inputs += InputEvent(displayId, "swipe", xs.toList(), ys.toList())
        return true
    }

    override fun injectKey(displayId: Int, keyCode: Int): Boolean {
        if (!onDisplay(displayId)) return false
        inputs += InputEvent(displayId, "key", emptyList(), emptyList(), keyCode)
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) tasks[displayId]?.removeLastOrNull()
        return true
    }

    override fun startView(displayId: Int, action: String?, uri: String?, packageName: String?): Int {
        if (!onDisplay(displayId)) return 9
        if (uri != null && android.net.Uri.parse(uri).scheme == null) return 6
        val pkg = packageName ?: uri?.let { android.net.Uri.parse(it).scheme?.let { s -> "handler.$s" } } ?: return 5
        val inUse = tasks.entries.any { (d, list) -> d != displayId && list.any { it.second == pkg } }
        if (inUse) return if (tasks[0]?.any { it.second == pkg } == true) 1 else 7
        tasks.getOrPut(displayId) { mutableListOf() }.add(nextTask.getAndIncrement() to pkg)
        return 0
    }

    /** Intents started on a display (the clock's timer, the calendar's editor), newest last. */
    val intents = CopyOnWriteArrayList<Pair<Int, android.content.Intent>>()

    override fun startIntent(displayId: Int, intent: android.content.Intent?): Int {
        val pkg = intent?.`package` ?: return 5
        val started = startView(displayId, intent.action, null, pkg)
        if (started == 0) intents += displayId to intent
        return started
    }

    /** Runs [command] with this machine's /bin/sh, as the device's shell would, HANA_DISPLAY_ID set. */
    override fun runCommand(displayId: Int, command: String?): Bundle? {
        if (command == null || !onDisplay(displayId)) return null
        // The device's `am start --user U ... -p PKG`: the copy of PKG in user U starts when U has it.
        Regex("""^am start --user (\d+) .*-p (\S+)$""").find(command)?.destructured?.let { (user, pkg) ->
            val has = user == "0" || otherUsers[user.toInt()].orEmpty().contains(pkg)
            val started = has && startView(displayId, "android.intent.action.MAIN", null, pkg) == 0
            return Bundle().apply {
                putInt("code", if (started) 0 else 1)
                putString("out", if (started) "Starting: Intent { pkg=$pkg }" else "Error: Activity not started, unable to resolve Intent")
            }
        }
        val p = ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(true)
            .apply { environment()["HANA_DISPLAY_ID"] = displayId.toString() }.start()
        val out = p.inputStream.bufferedReader().readText()
        return Bundle().apply { putInt("code", p.waitFor()); putString("out", out) }
    }

    override fun topTaskId(displayId: Int): Int = tasks[displayId]?.lastOrNull()?.first ?: -1

    override fun getAudioMode(packageName: String?): String? = getAudioModeInUser(packageName, 0)
    override fun getAudioModeInUser(packageName: String?, user: Int): String? =
        packageName?.let { audio["$user/$it"] ?: "default" }

    override fun setAudioMode(packageName: String?, mode: String?): Boolean = setAudioModeInUser(packageName, 0, mode)
    override fun setAudioModeInUser(packageName: String?, user: Int, mode: String?): Boolean {
        if (packageName == null || mode !in setOf("allow", "ignore", "default")) return false
        audio["$user/$packageName"] = mode!!
        return true
    }

    override fun setAudioMuted(packageName: String?, muted: Boolean): Boolean = setAudioMutedInUser(packageName, 0, muted)
    override fun setAudioMutedInUser(packageName: String?, user: Int, muted: Boolean): Boolean =
        setAudioModeInUser(packageName, user, if (muted) "ignore" else "allow")

    /** Connects to the Unix socket [name] in this machine's abstract namespace, as the device would. */
    override fun openDevtoolsSocket(name: String?): ParcelFileDescriptor? {
        if (name.isNullOrEmpty()) return null
        return runCatching {
            val ch = java.nio.channels.SocketChannel.open(java.net.UnixDomainSocketAddress.of(name))
            val fdField = ch.javaClass.getDeclaredMethod("getFD").apply { isAccessible = true }
            ParcelFileDescriptor.dup(fdField.invoke(ch) as java.io.FileDescriptor)
        }.getOrNull()
    }

    /** Packages installed in each other user (work profile, app clones), by user id. */
    val otherUsers = ConcurrentHashMap<Int, List<String>>()

    override fun appCopyUsers(): Bundle = Bundle().apply {
        val users = otherUsers.keys.sorted()
        putString("summary", "users ${users.joinToString(",").ifEmpty { "-" }}")
        putIntArray("users", users.toIntArray())
        users.forEach { putStringArray("u$it", otherUsers[it].orEmpty().toTypedArray()) }
    }

    companion object {
        /** The last frame composed, as the display's image queue hands it to a reader. */
        @Volatile
        var lastFrame: Bitmap? = null
    }
}
