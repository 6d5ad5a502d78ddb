package com.dradedex.agent.core.vision

import com.dradedex.agent.core.uistate.ScreenFamily

/** A point on the 0..999 grid of the screen. */
data class GridPoint(val x: Int, val y: Int)

/**
 * The marks the locator handed out: each a ref (`@v1`, `@v2` ...) with the snapshot id it must be
 * cited with, its point on the 0..999 grid and the aHash of the frame it was found on, so a tap can
 * check the screen has not moved since.
 */
class LocateRegistry {
    private class Mark(val snapshotId: String, val point: GridPoint, val hash: Long)

    private val marks = LinkedHashMap<String, Mark>()
    private var count = 0

    /** Registers a point; returns its ref and the snapshot id to cite it with. */
    @Synchronized
    fun put(x: Int, y: Int, hash: Long): Pair<String, String> {
        count++
        val ref = "@v$count"
        val sid = "loc$count"
        marks[ref] = Mark(sid, GridPoint(x, y), hash)
        return ref to sid
    }

    /** The point and frame hash of [ref] when cited with its own [snapshotId]; null otherwise. */
    @Synchronized
    fun get(ref: String, snapshotId: String): Pair<GridPoint, Long>? =
        marks[ref]?.takeIf { it.snapshotId == snapshotId }?.let { it.point to it.hash }

    /** Whether [snapshotId] is one this registry handed out. */
    @Synchronized
    fun has(snapshotId: String): Boolean = marks.values.any { it.snapshotId == snapshotId }

    @Synchronized
    fun clear() = marks.clear()
}

/** Number of bits two aHashes differ in. */
fun hamming(a: Long, b: Long): Int = java.lang.Long.bitCount(a xor b)

/** What locating a described element gave. */
sealed interface LocateResult {
    /**
     * Found at ([x], [y]) on the 0..999 grid within [bounds]; [ref] with [hotkey] (its snapshot
     * id) taps it. [readName] is what the element reads as, [via] the path that found it and
     * [viaNote] what the model should check.
     */
    data class Found(
        val ref: String,
        val hotkey: String,
        val x: Int,
        val y: Int,
        val bounds: IntArray,
        val readName: String?,
        val via: String,
        val viaNote: String?,
        val visionOnly: Boolean = false,
    ) : LocateResult

    /** Not found; [reason] is a stable code, [message] what to do next. */
    data class NotFound(val reason: String, val message: String) : LocateResult
}

/** There is nothing to look at: [reason] is a stable code (protected_content, no_app_open ...). */
class ScreenUnavailable(val reason: String, override val message: String) : Exception(message)

/** The locator's notes, in the words of the screen family's own tools. */
class LocateMessages(family: ScreenFamily) {
    private val observe = family.tool("observe")
    private val tap = family.tool("tap")

    val notFoundNext = "Call $observe to read the screen again, or describe the element differently."
    val uncorroborated = "Something was marked, but nothing on the screen confirms it is the described element. $notFoundNext"
    val visionOnly = "Found by sight alone: the element tree can't confirm it. Check the screen after $tap."
    val checkSeen = "Check that the marked spot is what you meant before relying on it."
    val protectedScreen = "The screen shows protected content, which is never captured or sent to a model."
    val noApp = "No app is open on the screen. Open one first."
    val noShot = "No screenshot could be taken of the screen right now. Call $observe to read it instead."
    val unchecked = "The screen could not be read, so it can't be checked for protected content before a picture is sent."
}

/** The grounding prompt (one box for a described element) and the yes/no confirmation prompt. */
val PROMPTS: Pair<String, String> = Pair(
    "You find one element on a phone screenshot. Answer with JSON only: " +
        "{\"bbox_2d\": [left, top, right, bottom], \"seen\": \"the text or label you see there\"} " +
        "with coordinates on a 0..1000 grid of the image, or null when the element is not on the screen.",
    "The marked box on the screenshot should be: {target}. Answer yes or no.",
)

/** The prompt of a free description of the screen for a task. */
const val DESCRIBE_PROMPT =
    "Describe the phone screenshot for someone who must act on it: what app and page it is, the " +
        "controls that matter for their task and where they are (top, middle, bottom; left, right)."

/** A yes in a confirmation reply. */
internal val YES = Regex("(?i)\\byes\\b|^是")

/** Any group of four numbers: more than one is an ambiguous reply. */
internal val FOUR_NUMBERS = Regex("(\\d+(?:\\.\\d+)?)\\s*,\\s*(\\d+(?:\\.\\d+)?)\\s*,\\s*(\\d+(?:\\.\\d+)?)\\s*,\\s*(\\d+(?:\\.\\d+)?)")

/** The explicit `bbox_2d` field. */
internal val BBOX_2D = Regex("\"?bbox_2d\"?\\s*:\\s*\\[\\s*(\\d+(?:\\.\\d+)?)\\s*,\\s*(\\d+(?:\\.\\d+)?)\\s*,\\s*(\\d+(?:\\.\\d+)?)\\s*,\\s*(\\d+(?:\\.\\d+)?)\\s*]")

/** A bare four-number box, bracketed or not. */
internal val BARE_BOX = Regex("\\[?\\s*(\\d+(?:\\.\\d+)?)\\s*,\\s*(\\d+(?:\\.\\d+)?)\\s*,\\s*(\\d+(?:\\.\\d+)?)\\s*,\\s*(\\d+(?:\\.\\d+)?)\\s*]?")

/** The echoed label: `"seen": "..."`. */
internal val SEEN = Regex("\"seen\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
