// Stand-in for the phone's screen as the accessibility framework and the shell helper show it to the
// agent (the node tree of the app in front, its pixels, its on-screen text and the input path):
// a small app of named pages, each a column of elements. It does the work from what it is asked:
// a tap on an element follows its link, typing fills the field it aims at (or the focused one),
// enter submits a field, scrolling moves a long page, back pops the page stack. Every input it is
// given is recorded in [inputs]. Pixels come from java.awt (a PNG and a luma grid that change with
// what is shown); [ocr] is the text a recognizer would read off the screen, when set.
package stubs

import com.dradedex.agent.core.uistate.ActionResult
import com.dradedex.agent.core.uistate.CommandOutput
import com.dradedex.agent.core.uistate.KeyCombo
import com.dradedex.agent.core.uistate.ScreenCheck
import com.dradedex.agent.core.uistate.ScreenPort
import com.dradedex.agent.core.uistate.ScreenSnapshot
import com.dradedex.agent.core.uistate.ScreenState
import com.dradedex.agent.core.uistate.UiElement
import com.dradedex.agent.core.uistate.Verification
import com.dradedex.agent.core.uistate.VisibleTextLine
import com.dradedex.agent.core.visual.FrameGrid
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

class PhoneScreenStandIn(
    private val pages: Map<String, List<Node>>,
    start: String,
    val packageName: String = "com.example.shop",
    val width: Int = 1080,
    val height: Int = 2400,
    /** Pages whose content must not be captured (e.g. a payment page). */
    private val protectedPages: Set<String> = emptySet(),
    /** The launchable apps, package to label; [packageName] is the one in front at the start. */
    private val apps: Map<String, String> = emptyMap(),
    /** Link schemes (https, or an app's own) to the package that handles them. */
    private val linkHandlers: Map<String, String> = emptyMap(),
) : ScreenPort {
    /** One element of a page: a [link] to follow on tap, an [editable] field with its [submit] page. */
    data class Node(
        val role: String,
        val name: String,
        val link: String? = null,
        val editable: Boolean = false,
        val secret: Boolean = false,
        val submit: String? = null,
    )

    private val stack = ArrayDeque(listOf(start))
    private val values = HashMap<String, String>()
    private var focused: String? = null
    private var offset = 0
    private var reads = 0
    val inputs = mutableListOf<String>()
    var ocr: List<VisibleTextLine>? = null

    val page: String get() = stack.last()

    /** The app in front: [packageName] until another app or a link is opened. */
    var front: String = packageName
        private set

    private fun visible(): List<Node> = pages.getValue(page).drop(offset).take(ROWS)

    private fun key(n: Node) = "$page/${n.name}"

    private fun element(i: Int, n: Node): UiElement {
        val top = 200 + i * ROW_PX
        val shown = if (n.editable) values[key(n)] ?: "" else n.name
        return UiElement(
            ref = "@e${i + 1}", role = n.role, name = shown.ifEmpty { n.name }, centerX = width / 2, centerY = top + ROW_PX / 2,
            bounds = listOf(40, top, width - 40, top + ROW_PX - 20), clickable = n.link != null || n.editable,
            editable = n.editable, scrollable = false, hint = n.editable && shown.isEmpty(),
            focused = focused == key(n), secret = n.secret,
        )
    }

    override suspend fun snapshot(): ScreenSnapshot {
        reads++
        return ScreenSnapshot(
            "p$reads", front, visible().mapIndexed(::element), width, height,
            protected = page in protectedPages,
        )
    }

    override suspend fun peek(): ScreenSnapshot? = snapshot()
    override suspend fun waitStable(ms: Long) {}
    override suspend fun isProtected(): Boolean = page in protectedPages

    override suspend fun screenshotPng(): ByteArray? {
        if (isProtected()) return null
        val img = BufferedImage(width / 10, height / 10, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until img.height) for (x in 0 until img.width) img.setRGB(x, y, shade(x * 10, y * 10))
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    override suspend fun readVisibleText(): List<VisibleTextLine>? = ocr

    override suspend fun frameGrid(): FrameGrid? = FrameGrid.sample(width, height) { x, y -> shade(x, y) }

    /** A row of an element is dark in proportion to its text, the rest is white. */
    private fun shade(x: Int, y: Int): Int {
        val row = (y - 200) / ROW_PX
        val n = visible().getOrNull(row) ?: return 0xFFFFFF
        if (y < 200 || x < 40 || x > width - 40) return 0xFFFFFF
        val text = if (n.editable) values[key(n)] ?: "" else n.name
        val level = 255 - (text.hashCode() and 0x7F)
        return (level shl 16) or (level shl 8) or level
    }

    override suspend fun checkScreen(): ScreenCheck = when {
        isProtected() -> ScreenCheck(ScreenState.PROTECTED, front)
        visible().isEmpty() -> ScreenCheck(ScreenState.BLANK, front, "unreadable window")
        else -> ScreenCheck(ScreenState.NORMAL, front)
    }

    private fun tap(i: Int): ActionResult {
        val n = visible().getOrNull(i) ?: return ActionResult.Failed("ref_expired")
        if (n.editable) {
            focused = key(n)
            return ActionResult.Ok(changed = true)
        }
        val link = n.link ?: return ActionResult.Ok(changed = false)
        stack.addLast(link); offset = 0; focused = null
        return ActionResult.Ok(changed = true)
    }

    private fun index(ref: String): Int = ref.removePrefix("@e").toIntOrNull()?.minus(1) ?: -1

    override suspend fun tapRef(ref: String, snapshotId: String?): ActionResult {
        inputs += "tap $ref"
        return tap(index(ref))
    }

    override suspend fun tapXY(x: Int, y: Int): ActionResult {
        inputs += "tap $x,$y"
        val row = (y - 200) / ROW_PX
        return if (y < 200) ActionResult.Ok(changed = false) else tap(row)
    }

    override suspend fun back(): ActionResult {
        inputs += "back"
        if (stack.size < 2) return ActionResult.Ok(changed = false)
        stack.removeLast(); offset = 0; focused = null
        return ActionResult.Ok(changed = true)
    }

    override suspend fun typeText(ref: String?, snapshotId: String?, text: String, submit: Boolean): ActionResult {
        inputs += "type ${ref ?: "focused"} $text"
        val n = if (ref != null) visible().getOrNull(index(ref)) else visible().firstOrNull { key(it) == focused }
        if (n == null || !n.editable) return ActionResult.Failed("not_editable")
        values[key(n)] = text
        focused = key(n)
        if (submit) enter(n)
        return ActionResult.Ok(changed = true, verification = Verification.MATCH)
    }

    override suspend fun clearText(ref: String?, snapshotId: String?): ActionResult {
        inputs += "clear ${ref ?: "focused"}"
        val n = (if (ref != null) visible().getOrNull(index(ref)) else visible().firstOrNull { key(it) == focused })
            ?.takeIf { it.editable } ?: return ActionResult.Failed("not_editable")
        val had = values.remove(key(n)) != null
        return ActionResult.Ok(changed = had)
    }

    private fun enter(n: Node) {
        val next = n.submit ?: return
        stack.addLast(next); offset = 0; focused = null
    }

    override suspend fun scroll(direction: String, ref: String?, snapshotId: String?): ActionResult {
        inputs += "scroll $direction"
        val size = pages.getValue(page).size
        val before = offset
        offset = when (direction) {
            "down" -> (offset + ROWS - 1).coerceAtMost((size - ROWS).coerceAtLeast(0))
            "up" -> (offset - ROWS + 1).coerceAtLeast(0)
            else -> offset
        }
        return ActionResult.Ok(changed = offset != before)
    }

    override suspend fun swipe(x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Long): ActionResult {
        inputs += "swipe $x1,$y1 $x2,$y2"
        // Content follows the finger: swiping up shows what is further down.
        return scroll(if (y2 < y1) "down" else "up", null, null).also { inputs.removeAt(inputs.lastIndex) }
    }

    override suspend fun pressKey(key: KeyCombo): ActionResult {
        inputs += "key ${key.key.key}"
        if (key.key.androidKeyCode == KEYCODE_ENTER) {
            val n = visible().firstOrNull { key(it) == focused } ?: return ActionResult.Ok(changed = false)
            enter(n)
            return ActionResult.Ok(changed = n.submit != null)
        }
        return ActionResult.Ok(changed = false)
    }

    override suspend fun listApps(): List<Pair<String, String>> = apps.toList().sortedBy { it.second.lowercase() }

    override suspend fun openApp(pkg: String, cold: Boolean): ActionResult {
        inputs += "open $pkg${if (cold) " cold" else ""}"
        if (pkg !in apps) return ActionResult.Failed("app_not_installed")
        val changed = front != pkg || cold
        front = pkg
        return ActionResult.Ok(changed = changed)
    }

    override suspend fun openLink(packageName: String?, uri: String?, action: String?): ActionResult {
        inputs += "link ${action ?: uri}${packageName?.let { " in $it" } ?: ""}"
        val scheme = uri?.substringBefore(':', "")?.lowercase()
        val handler = packageName ?: (if (action != null) "com.android.settings" else linkHandlers[scheme])
            ?: return ActionResult.Failed("link_unresolved")
        if (handler != "com.android.settings" && handler !in apps) return ActionResult.Failed("link_unresolved")
        front = handler
        return ActionResult.Ok(changed = true)
    }

    /** A tiny shell: echo, pm list packages, and the current app's package; anything else is not found. */
    override suspend fun systemCommand(command: String): CommandOutput? {
        inputs += "sh $command"
        val words = command.trim().split(Regex("\\s+"))
        return when {
            words.first() == "echo" -> CommandOutput(0, words.drop(1).joinToString(" ") + "\n")
            words.take(3) == listOf("pm", "list", "packages") ->
                CommandOutput(0, apps.keys.sorted().joinToString("") { "package:$it\n" })
            words.first() == "false" -> CommandOutput(1, "")
            else -> CommandOutput(127, "/system/bin/sh: ${words.first()}: not found\n")
        }
    }

    companion object {
        const val ROWS = 8
        const val ROW_PX = 200
        private const val KEYCODE_ENTER = 66
    }
}
