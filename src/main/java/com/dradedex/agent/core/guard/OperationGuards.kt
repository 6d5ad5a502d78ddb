package com.dradedex.agent.core.guard

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlin.math.abs
import kotlin.math.floor

/** 动作签名：工具名 + 规约后的参数（键按字典序排列）；reason 不计入。坐标按 50 分桶，完整滑动坐标折算为方向。 */
fun actionSignature(tool: String, args: JsonObject): String {
    val m = args.toMutableMap().apply { remove("reason") }

    // Quoted numbers are left as given and are never bucketed.
    fun n(e: JsonElement?): Double? = (e as? JsonPrimitive)?.takeUnless { it.isString }?.doubleOrNull
    val x = n(m["x"]); val y = n(m["y"])
    if (x != null && y != null) {
        // Floors into buckets of 50, so 149 becomes 2 and -1 becomes -1. This applies only when
        // both x and y are numeric.
        m["x"] = JsonPrimitive(floor(x / 50).toLong()); m["y"] = JsonPrimitive(floor(y / 50).toLong())
    }
    val sc = SWIPE_KEYS.map { n(m[it]) }
    if (sc.all { it != null }) {
        val dx = sc[2]!! - sc[0]!!; val dy = sc[3]!! - sc[1]!!
        // Ties count as vertical, and zero movement yields "+".
        val vertical = abs(dy) >= abs(dx)
        val d = if (vertical) dy else dx
        m["swipeDirection"] = JsonPrimitive((if (vertical) "V" else "H") + if (d < 0) "-" else "+")
        for (k in SWIPE_KEYS) m.remove(k)
    }
    fun stable(e: JsonElement): String = when (e) {
        is JsonObject -> e.keys.sorted().joinToString(",", "{", "}") { "${JsonPrimitive(it)}:${stable(e[it]!!)}" }
        is JsonArray -> e.joinToString(",", "[", "]", transform = ::stable)
        else -> e.toString()
    }
    return "$tool|${stable(JsonObject(m))}"
}

private val SWIPE_KEYS = listOf("startX", "startY", "endX", "endY")

/** A stable hash of a screen's element list, or null when there are no elements. */
fun elementsHash(elements: JsonArray?): String? {
    if (elements == null || elements.isEmpty()) return null
    return sha(elements.joinToString("\n") { stableJson(it) })
}

/** A stable hash of a result's content, without the fields that change on every read. */
fun resultFingerprint(content: JsonObject): String =
    sha(stableJson(JsonObject(content - VOLATILE_KEYS)))

private val VOLATILE_KEYS = setOf("snapshotId", "screenshotId", "atMillis", "durationMs", "guard", "advice")

private fun stableJson(e: JsonElement): String = when (e) {
    is JsonObject -> e.keys.sorted().joinToString(",", "{", "}") { "${JsonPrimitive(it)}:${stableJson(e[it]!!)}" }
    is JsonArray -> e.joinToString(",", "[", "]", transform = ::stableJson)
    else -> e.toString()
}

private fun sha(text: String): String =
    java.security.MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
        .joinToString("") { "%02x".format(it) }.take(16)

/**
 * The on-screen guards of one task: they watch actions, results, frames and page reads and warn,
 * then stop, when the run goes in circles — the same action again and again with nothing
 * changing (repeating_action), failures in a row (too_many_failures), actions without visible
 * effect (no_progress) and reading the same page over and over (read_loop). [progressVersion]
 * goes up whenever the screen shows something new; [stop] latches the first stop verdict.
 */
open class OperationGuards {
    var progressVersion: Int = 0
        private set

    var stop: GuardVerdict? = null
        private set

    private var lastSignature: String? = null
    private var repeats = 0
    private var failures = 0
    private var noEffect = 0
    private val frames = HashSet<String>()
    private var lastFrame: String? = null
    private var sameFrames = 0
    private val global = GuardScope()

    /** Checks a call before it runs. Diagnostic calls (screenshots) are never counted as repeats. */
    fun beforeAction(tool: String, args: JsonObject, diagnostic: Boolean, reads: GuardScope? = null): List<GuardVerdict> {
        if (diagnostic) return emptyList()
        val sig = actionSignature(tool, args)
        repeats = if (sig == lastSignature) repeats + 1 else 1
        lastSignature = sig
        if (repeats < REPEAT_WARN) return emptyList()
        return listOf(verdict("repeating_action", repeats >= REPEAT_STOP, "tool" to tool, "repeatCount" to repeats))
    }

    /** Counts a screen write that went ahead. */
    fun noteAction() {
        global.repeats = 0
    }

    /** A write changed the page. */
    fun pageChanged() = progressed()

    /** Failures in a row; any result that is not an explicit failure resets the count. */
    fun result(tool: String, content: JsonObject): List<GuardVerdict> {
        val failed = (content["ok"] as? JsonPrimitive)?.content == "false"
        if (!failed) { failures = 0; return emptyList() }
        failures++
        if (failures < FAIL_WARN) return emptyList()
        return listOf(verdict("too_many_failures", failures >= FAIL_STOP, "tool" to tool, "failures" to failures))
    }

    /** The effect kind a write reported: actions in a row without effect are no progress. */
    fun effect(kind: String): List<GuardVerdict> {
        val none = kind.replace("_", "").equals("noeffect", ignoreCase = true)
        if (!none) { noEffect = 0; return emptyList() }
        noEffect++
        if (noEffect < NO_EFFECT_WARN) return emptyList()
        return listOf(verdict("no_progress", noEffect >= NO_EFFECT_STOP, "actionsWithoutEffect" to noEffect))
    }

    /** A screen frame ([hash]) seen after the step [key]: a new frame is progress. */
    fun frame(key: String, hash: String): List<GuardVerdict> {
        if (frames.add(hash)) {
            lastFrame = hash; sameFrames = 0
            progressed()
            return emptyList()
        }
        sameFrames = if (hash == lastFrame) sameFrames + 1 else 0
        lastFrame = hash
        if (sameFrames < SAME_FRAME_WARN) return emptyList()
        return listOf(verdict("no_progress", sameFrames >= SAME_FRAME_STOP, "step" to key, "sameFrames" to sameFrames))
    }

    /** Whether the page [pageKey] is new to the window ([scope], else the task's own). */
    fun firstSeen(pageKey: String, scope: GuardScope? = null): Boolean = (scope ?: global).seen.add(pageKey)

    /** A page read: a new page is progress; reads of pages already seen in a row make a read loop. */
    fun read(tool: String, firstSeen: Boolean, scope: GuardScope? = null, pageKey: String): List<GuardVerdict> {
        val s = scope ?: global
        if (firstSeen) { s.repeats = 0; progressed(); return emptyList() }
        s.repeats++
        if (!s.warns || s.repeats < READ_WARN) return emptyList()
        return listOf(verdict("read_loop", s.repeats >= READ_STOP, "tool" to tool, "page" to pageKey, "reads" to s.repeats))
    }

    private fun progressed() {
        progressVersion++
        repeats = 0; noEffect = 0; sameFrames = 0
        lastSignature = null
    }

    private fun verdict(code: String, stops: Boolean, vararg facts: Pair<String, Any>): GuardVerdict {
        val v = GuardVerdict(
            code, if (stops) Severity.Stop else Severity.Warn,
            JsonObject(facts.associate { (k, v) -> k to if (v is Number) JsonPrimitive(v) else JsonPrimitive(v.toString()) }),
        )
        if (stops && stop == null) stop = v
        return v
    }

    companion object {
        const val REPEAT_WARN = 3
        const val REPEAT_STOP = 5
        const val FAIL_WARN = 3
        const val FAIL_STOP = 5
        const val NO_EFFECT_WARN = 3
        const val NO_EFFECT_STOP = 6
        const val SAME_FRAME_WARN = 3
        const val SAME_FRAME_STOP = 6
        const val READ_WARN = 3
        const val READ_STOP = 5
    }
}
