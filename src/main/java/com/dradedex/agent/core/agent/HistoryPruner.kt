package com.dradedex.agent.core.agent

import com.dradedex.agent.core.memory.FlushTriggerReason
import com.dradedex.agent.core.memory.MemoryFlushHook
import com.dradedex.agent.core.memory.PreCompactFlushRequest
import com.dradedex.agent.core.model.Author
import com.dradedex.agent.core.model.Message
import com.dradedex.agent.core.model.Part
import com.dradedex.agent.core.model.Role
import com.dradedex.agent.core.observation.ObsForm
import com.dradedex.agent.core.tool.ToolIndex
import com.dradedex.agent.core.tool.Verb
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Prunes old conversation history while keeping the thread coherent (pure).
 *
 * ### Data retention policy
 * How a tool result is treated depends on the [ObsForm]s it was read as and
 * on the verb of the call that produced it: user words ([ObsForm.UserSaid])
 * and reference results (knowledge / skill / memory lookups) are kept whole;
 * screen readings and interface-shaped output lose their large fields; other
 * results shrink only when they are large.
 * Shrunk fields are replaced by a fixed "omitted, read again if needed"
 * marker and the result gains an `obsIds` array listing the observation ids
 * it was read from.
 * The latest full screen reading before the cut is kept whole.
 *
 * Pure and JVM-testable: the caller supplies [ToolIndex] so verbs drive the
 * rules.
 */
object HistoryPruner {

    /**
     * How many of the newest tool-bearing assistant rounds stay whole; all
     * older rounds are shrunk.
     */
    data class Cut(val window: Int) {
        init {
            // window >= 1 guarantees the newest round is never shrunk and keeps prune's index into
            // the round list valid.
            require(window >= 1) { "need window >= 1" }
        }

        /**
         * Number of the oldest rounds to shrink out of [rounds] recorded
         * rounds, so the newest [window] rounds are never shrunk.
         */
        fun before(rounds: Int): Int = (rounds - window).coerceAtLeast(0)
    }

    /** Keeps only the newest round whole. */
    val LAST = Cut(window = 1)

    /**
     * Cut that moves in blocks of [stride] rounds instead of every round, so
     * the shrunk prefix changes only once per block.
     *
     * @param stride block size (>= 1)
     * @param minWindow smallest number of rounds kept whole (>= 1)
     */
    fun steppedCut(rounds: Int, stride: Int = 3, minWindow: Int = 1): Cut {
        require(stride >= 1 && minWindow >= 1) { "stride and minWindow must be >= 1" }
        // Fewer rounds than minWindow yields a cut that shrinks nothing.
        if (rounds <= minWindow) return Cut(minWindow)
        // Peel off as many whole stride blocks as possible while keeping at
        // least minWindow rounds.
        val k = (rounds - minWindow) / stride
        // Worked example with stride 3 and minWindow 1: 10, 11 and 12 rounds give windows 1, 2 and
        // 3, so 9 rounds are shrunk each time; at 13 rounds the window drops back to 1 and 12 are
        // shrunk. The shrunk prefix jumps only once per stride.
        return Cut((rounds - k * stride).coerceAtLeast(minWindow))
    }

    /**
     * Old-image placeholder naming the image id, pointing the model at
     * the view_past_screens recall tool.
     */
    fun olderImage(imageId: Int): String =
        "(earlier screen image omitted; to see it again use view_past_screens with ids [$imageId])"

    /** Apply the retention rules (see class doc) to everything before [cut]. */
    @JvmOverloads
    fun prune(
        input: List<Message>,
        tools: ToolIndex,
        cut: Cut,
        prePruneHook: MemoryFlushHook? = null,
    ): List<Message> {
        val roundIndices =
            input.indices.filter { i ->
                val m = input[i]
                // A round is an assistant message with at least one tool call. Assistant text-only
                // messages do not count.
                m.role == Role.Assistant && m.parts.any { it is Part.ToolCall }
            }
        // Number of the oldest rounds to shrink.
        val cutIdx = cut.before(roundIndices.size)
        // With nothing to shrink, the input list itself is returned and the hook is not called.
        if (cutIdx == 0) return input
        // Because window >= 1, cutIdx is always below roundIndices.size, so this index is in
        // range. Messages before this index are candidates for shrinking, and that includes
        // non-round messages between older rounds.
        val cutAt = roundIndices[cutIdx] // first round kept whole

        // Let the hook flush the region before anything is shrunk; a failing
        // hook does not stop pruning.
        prePruneHook?.let {
            try {
                it.onPreCompact(
                    PreCompactFlushRequest(
                        history = input,
                        aboutToCompact = input.subList(0, cutAt),
                        contextTokens = TokenEstimate.of(input),
                        currentSize = TokenEstimate.of(input),
                        trigger = 0,
                        aggressive = false,
                        reason = FlushTriggerReason.HistoryPrune,
                    ),
                )
            } catch (e: CancellationException) {
                // Cancellation must propagate so coroutine cancellation is not swallowed along
                // with hook failures.
                throw e
            } catch (e: Exception) {
                // ignored
            }
        }

        // The latest message before the cut holding a full screen reading
        // stays whole.
        val callVerbs = callVerbs(input, tools)
        val screenResults = screenResults(input)
        // Only one message is spared: the newest one before the cut with an Observe or
        // ListElements result, or with a screen reading marked full. It is kept entirely, images
        // included.
        val latestFull = input.indices.lastOrNull { j ->
            j < cutAt && input[j].parts.any { p ->
                p is Part.ToolResult &&
                    (callVerbs[p.callId] in FULL_VERBS || screenResults[p.callId] == true)
            }
        }

        return input.mapIndexed { i, m ->
            when {
                // Messages authored by the user are never shrunk, even before the cut.
                i < cutAt && i != latestFull && m.author != Author.User -> shrinkMessage(m, callVerbs, screenResults)
                else -> m
            }
        }
    }

    /**
     * Walks the messages from newest to oldest and shrinks large tool results
     * in non-user messages until [fits] accepts the list. The hook is called
     * once, before the first shrink.
     */
    @JvmOverloads
    fun shrinkOversized(
        messages: List<Message>,
        prePruneHook: MemoryFlushHook? = null,
        fits: (List<Message>) -> Boolean,
    ): List<Message> {
        val m = messages.toMutableList()
        var emergenced = false
        // The emergency hook fires at most once per call, and only if something is actually
        // shrunk.
        fun flushOnce() {
            if (emergenced) return
            emergenced = true
            prePruneHook?.let {
                try {
                    it.onPreCompact(
                        PreCompactFlushRequest(
                        history = messages,
                        aboutToCompact = messages,
                        contextTokens = TokenEstimate.of(messages),
                        currentSize = TokenEstimate.of(messages),
                        trigger = 0,
                        aggressive = true,
                        reason = FlushTriggerReason.HistoryPrune,
                    ),
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // ignored
                }
            }
        }
        var i = m.size - 1
        // fits is checked before every step, and the walk runs newest first. If the list already
        // fits, nothing changes and the hook is never called. If it still doesn't fit at index 0,
        // the partly shrunk list is returned anyway.
        while (i >= 0 && !fits(m)) {
            val msg = m[i]
            // Only messages with at least one result over BIG_RESULT_TOKENS are touched. Small
            // results in the same message stay as they are.
            if (msg.author != Author.User && msg.parts.any { it is Part.ToolResult && TokenEstimate.of(it.content) > BIG_RESULT_TOKENS }) {
                flushOnce()
                m[i] = msg.copy(parts = msg.parts.map { p ->
                    if (p is Part.ToolResult && TokenEstimate.of(p.content) > BIG_RESULT_TOKENS) withObsIds(p, shrinkRead(p.content)) else p
                })
            }
            i--
        }
        return m
    }

    /**
     * Cap images kept raw at [maxImages]; the oldest images in non-user
     * messages are replaced first, so the newest ones are spared.
     */
    fun limitImages(messages: List<Message>, maxImages: Int): List<Message> {
        require(maxImages >= 0)
        // The excess counts images in user messages too, but only non-user images are replaced. If
        // users sent many images, more than maxImages can stay raw.
        var toDrop = messages.sumOf { m -> m.parts.count { it is Part.Image } } - maxImages
        if (toDrop <= 0) return messages
        return messages.map { m ->
            if (m.author == Author.User || toDrop <= 0) return@map m
            val parts =
                m.parts.map { p ->
                    if (p is Part.Image && toDrop > 0) {
                        toDrop--
                        // Carry the recall id when known so the model can
                        // still re-read this reading via view_past_screens.
                        Part.Text(p.screenshotId?.let { olderImage(it) } ?: OMITTED_IMAGE)
                    } else {
                        p
                    }
                }
            // The original message is reused when no image was replaced.
            if (parts != m.parts) m.copy(parts = parts) else m
        }
    }

    private fun shrinkMessage(
        m: Message,
        names: Map<String, Verb>,
        screens: Map<String, Boolean>,
    ): Message {
        val parts =
            m.parts.map { p ->
                when (p) {
                    is Part.Image ->
                        Part.Text(p.screenshotId?.let { olderImage(it) } ?: OMITTED_IMAGE)
                    is Part.ToolResult -> shrinkResult(p, names[p.callId], screens)
                    else -> p
                }
            }
        return if (parts != m.parts) m.copy(parts = parts) else m
    }

    /** Token size above which a tool result counts as large. */
    const val BIG_RESULT_TOKENS = 1_000

    /**
     * Shrink one tool result: results read as [ObsForm.UserSaid] and results
     * of reference verbs stay whole; screen readings go through
     * [shrinkScreen]; interface forms, interface verbs and interface-shaped
     * content go through [shrinkInterface]; view_past_screens results lose
     * their elements text; other results shrink only when large.
     * Every changed result gains an `obsIds` array.
     */
    private fun shrinkResult(
        p: Part.ToolResult,
        verb: Verb?,
        screens: Map<String, Boolean>,
    ): Part.ToolResult {
        // Forms with no entry in BY_FORM are dropped here and add no treatment.
        val forms = p.reads.mapNotNull { r -> ObsForm.entries.find { it.name == r.form }?.toShrink() }.toSet()
        val isScreen = screens.containsKey(p.callId)
        // Interface-shaped output is recognised by its content too.
        val isInterface =
            verb in INTERFACE_VERBS || p.content.contains("\"elements\":") ||
                p.content.contains("\"tree\":") ||
                p.content.contains("\"visibleText\":") ||
                p.content.contains("\"packages\":")
        val content =
            when {
                // Order sets precedence. UserSaid reads and reference verbs win over everything
                // else, then screen readings, then interface output, then view_past_screens, then
                // size. Observe and ListElements results that carry a screen object take the
                // screen branch.
                Shrink.Never in forms || verb in REFERENCE_VERBS -> p.content
                isScreen -> shrinkScreen(p.content)
                isInterface || Shrink.Interface in forms -> shrinkInterface(p.content)
                verb == Verb.ViewPastScreens -> shrinkRecall(p.content)
                TokenEstimate.of(p.content) > BIG_RESULT_TOKENS -> shrinkRead(p.content)
                else -> p.content
            }
        // Unchanged results are returned as-is and gain no obsIds.
        return if (content != p.content) withObsIds(p, content) else p
    }

    /** Adds the distinct observation ids of [p] to a JSON object [content]. */
    private fun withObsIds(p: Part.ToolResult, content: String): Part.ToolResult {
        // Ids are added only when there are reads and the content parses as an object. Any
        // existing obsIds key is replaced.
        val ids = p.reads.map { it.obsId }.distinct()
        val out =
            if (ids.isEmpty()) {
                content
            } else {
                parse(content)?.let { o ->
                    JsonObject(o + (OBS_IDS to JsonArray(ids.map { JsonPrimitive(it) }))).toString()
                } ?: content
            }
        return p.copy(content = out)
    }

    private fun shrinkRead(content: String): String {
        // Content that is not a JSON object is replaced wholesale by the marker. withObsIds then
        // cannot attach ids to it.
        val obj = parse(content) ?: return OMITTED_READ
        val out = LinkedHashMap<String, JsonElement>()
        for ((k, v) in obj) {
            // Example: a string field of 301 characters is elided. Numbers and booleans never
            // count as long, while arrays and objects are measured by their serialized length.
            val big =
                when (v) {
                    is JsonPrimitive -> if (v.isString) v.content.length > LONG_TEXT else false
                    else -> v.toString().length > LONG_TEXT
                }
            // Outcome fields (ok/error/message/recoverable/exitCode) stay
            // verbatim; only long other fields are elided.
            out[k] = if (big && k !in OUTCOME) JsonPrimitive(OMITTED_READ) else v
        }
        return JsonObject(out).toString()
    }

    /** call id → Verb for every tool call in history. */
    private fun callVerbs(
        messages: List<Message>,
        tools: ToolIndex,
    ): Map<String, Verb> {
        val map = HashMap<String, Verb>()
        for (m in messages) {
            for (c in m.parts.filterIsInstance<Part.ToolCall>()) {
                // If a call id repeats, the later call's verb wins.
                map[c.id] = tools.verb(c.name)
            }
        }
        return map
    }

    /**
     * call id → whether this result is a full screen reading, for every
     * result carrying a `"screen"` object; `"full":true` marks a full one.
     */
    private fun screenResults(messages: List<Message>): Map<String, Boolean> {
        val map = HashMap<String, Boolean>()
        for (m in messages) {
            for (r in m.parts.filterIsInstance<Part.ToolResult>()) {
                // This cheap substring check skips parsing for most results. It only matches
                // compact JSON with no space after the colon.
                if ("\"screen\":{" !in r.content) continue
                val screen = parse(r.content)?.get(SCREEN) as? JsonObject ?: continue
                // Any result with a screen object gets an entry, so presence marks a screen
                // reading. A missing or non-true "full" maps to false.
                map[r.callId] = screen["full"] == JsonPrimitive(true)
            }
        }
        return map
    }

    /** view_past_screens content: replace each screenshot's elementsText;
     *  the other fields survive. */
    private fun shrinkRecall(content: String): String {
        // Content that is not an object, or that lacks a screenshots array, is left unchanged.
        val obj = parse(content) ?: return content
        val screenshots = obj["screenshots"] as? JsonArray ?: return content
        val shrunk = screenshots.map { el ->
            if (el is JsonObject && "elementsText" in el) {
                JsonObject(el + ("elementsText" to JsonPrimitive(OMITTED)))
            } else {
                el
            }
        }
        return JsonObject(obj + ("screenshots" to JsonArray(shrunk))).toString()
    }

    /** Screen observation: omit the reading payload, keep the outcome. */
    private fun shrinkScreen(content: String): String {
        val obj = parse(content) ?: return content
        val out = LinkedHashMap<String, JsonElement>()
        for ((k, v) in obj) {
            out[k] =
                when {
                    // && binds tighter than ||, so the screen object and interface fields are
                    // always elided. Other fields are elided only when long and not an outcome
                    // field. Here a string's length includes its quotes, so a 299-character string
                    // (301 serialized) counts as long.
                    k == SCREEN || INTERFACE_FIELDS.contains(k) ||
                        v.toString().length > LONG_TEXT && k !in OUTCOME -> JsonPrimitive(OMITTED)
                    else -> v
                }
        }
        return JsonObject(out).toString()
    }

    private fun shrinkInterface(content: String): String {
        val obj = parse(content) ?: return content
        val out = LinkedHashMap<String, JsonElement>()
        for ((k, v) in obj) {
            val big =
                when (v) {
                    is JsonPrimitive -> if (v.isString) v.content.length > LONG_TEXT else false
                    else -> v.toString().length > LONG_TEXT
                }
            // Interface fields are elided even when short.
            out[k] = if (k in INTERFACE_FIELDS || (big && k !in OUTCOME)) JsonPrimitive(OMITTED) else v
        }
        return JsonObject(out).toString()
    }

    /** Parse a tool-result body to a JSON object, or null if it isn't one. */
    private fun parse(content: String): JsonObject? =
        try {
            // Valid JSON that is not an object, such as an array or a primitive, also yields null.
            Json.parseToJsonElement(content) as? JsonObject
        } catch (_: SerializationException) {
            null
        }

    const val OMITTED = "(screen read earlier, omitted; read it again if needed)"
    private const val SCREEN = "screen"

    /** Marker for elided content of a large non-screen result. */
    const val OMITTED_READ =
        "(content read earlier, omitted; read it again with nextOffset, path and so on if needed)"

    /** Placeholder for an old image without a screenshot id. */
    const val OMITTED_IMAGE = "(old image omitted)"

    const val OBS_IDS = "obsIds"
    private const val LONG_TEXT = 300
    private val INTERFACE_FIELDS = setOf(
        "elements", "tree", "visibleText", "screenMap", "apps", "packages", "views", "nodes",
    )

    // Fields that report the outcome of a call and are never elided.
    private val OUTCOME = setOf("ok", "error", "message", "recoverable", "exitCode")

    /** Shrink treatment per [ObsForm]. */
    private enum class Shrink { Interface, IfBig, Never }

    private fun ObsForm.toShrink(): Shrink? = BY_FORM[this]

    // Full screen readings; the latest one before the cut stays whole.
    private val FULL_VERBS = setOf(Verb.Observe, Verb.ListElements)

    // Reference lookups: their results are kept verbatim.
    private val REFERENCE_VERBS =
        setOf(
            Verb.KnowledgeSearch,
            Verb.KnowledgeRead,
            Verb.SkillSearch,
            Verb.SkillRead,
            Verb.MemorySearch,
        )

    // Scene readings: current view only. diagnose joins them — whole UI trees per call.
    private val INTERFACE_VERBS = setOf(Verb.Observe, Verb.ListElements, Verb.Diagnose)

    // Form → treatment (see class doc). Forms missing here add no treatment.
    private val BY_FORM: Map<ObsForm, Shrink> =
        mapOf(
            ObsForm.Interface to Shrink.Interface,
            ObsForm.Page to Shrink.IfBig,
            ObsForm.Command to Shrink.IfBig,
            ObsForm.File to Shrink.IfBig,
            ObsForm.Reply to Shrink.IfBig,
            ObsForm.Fact to Shrink.IfBig,
            ObsForm.Image to Shrink.IfBig,
            ObsForm.UserSaid to Shrink.Never,
        )
}
