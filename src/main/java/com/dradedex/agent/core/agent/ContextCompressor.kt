package com.dradedex.agent.core.agent

import com.dradedex.agent.core.context.StepSummary
import com.dradedex.agent.core.memory.FlushTriggerReason
import com.dradedex.agent.core.memory.MemoryFlushHook
import com.dradedex.agent.core.memory.PreCompactFlushRequest
import com.dradedex.agent.core.model.Author
import com.dradedex.agent.core.model.Message
import com.dradedex.agent.core.model.Part
import com.dradedex.agent.core.model.Role
import com.dradedex.agent.core.tool.ToolIndex
import com.dradedex.agent.core.tool.Verb
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/**
 * Compresses the context messages sent to the model. Once the window is about to overflow, older
 * tool-call rounds are folded into one-line step summaries.
 *
 * Only the rendered prompt is shortened; the history passed in is never changed. Compacted bases
 * are cached per context window and reused while the history still starts with the messages they
 * were built from.
 */
internal class ContextCompressor(
    internal val tools: ToolIndex,
    internal val keepRecent: Int = 12,
    /** Render folded steps as one [StepSummary] notice instead of plain step lines. */
    private val structured: Boolean = false,
    /** Keep rounds from the latest full screen before the cut unfolded when they carry a screen. */
    private val diffScreens: Boolean = false,
    private val triggerOverride: Int? = null,
    /**
     * Offered the messages about to be folded right before a compaction ([compress] and
     * [overflow]); null leaves folding without any flush.
     */
    private val memoryFlushHook: MemoryFlushHook? = null,
) {
    /** The calibrated ratio between the token estimate and the provider's counts; null until calibrated. */
    private var observed: Double? = null
    /**
     * Estimates are scaled up by 1.2 until the first calibration.
     */
    internal val scale: Double get() = observed ?: UNCALIBRATED_SCALE

    /** Feeds one estimated/actual token pair into the calibration. */
    fun calibrate(estimated: Int, actual: Int) {
        observed = TokenEstimate.calibrated(observed, estimated, actual)
    }

    /** Drops every cached base and restarts memory flushing from the start of the history. */
    fun forget() {
        views.clear()
        // The next flush offers the history again from its first message.
        flushedCount = 0
    }

    private fun tokens(ms: List<Message>): Double = TokenEstimate.of(ms) * scale

    /** One cached compaction: the history it covers and the base sent in its place. */
    private class View(
        val covered: List<Message>,
        val base: List<Message>,
        val folded: Int,
        val aggressive: Boolean,
    ) {
        val estimate: Int = TokenEstimate.of(base)
    }

    /** The cached compaction base per effective context window. */
    private val views = HashMap<Int, View>()

    /** Number of leading history messages already offered to [MemoryFlushHook]. */
    private var flushedCount = 0

    /** The messages to send: the cached base plus whatever has been appended since. */
    fun current(history: List<Message>, contextTokens: Int): List<Message> =
        sent(valid(views[contextTokens], history), history)

    /**
     * Compress [history] for the window [contextTokens] once its usage passes the trigger.
     * [currentTokens] is the measured usage when known; null means it is estimated from the
     * messages that would be sent.
     */
    fun compress(
        history: List<Message>,
        contextTokens: Int,
        currentTokens: Int? = null,
        aggressive: Boolean = false,
        fixedOverhead: Int = 0,
        maxImages: Int = Int.MAX_VALUE,
    ): Compressed {
        val limits = ContextLimits.of(contextTokens, triggerOverride, allowLowOverride = true)
        val viewBeforeValidation = views[contextTokens]
        // The unvalidated lookup is kept so that a stale cache entry can be told apart from no
        // entry at all.
        val view = viewBeforeValidation.let { valid(it, history) }
        val sent = sent(view, history)
        val current = currentTokens ?: UsageMeter.of(sent, fixedOverhead, scale)
        // A valid view carries frozen overhead. The extra margin keeps delta growth from erasing
        // the previous safety band; capped at usable.
        val triggerBase = view
            ?.let { UsageMeter.estimate(it.estimate + fixedOverhead, scale) + limits.margin }
            ?.let { maxOf(limits.trigger, it).coerceAtMost(limits.usable) }
            ?: limits.trigger
        // Three things force a rebuild: a cached base that no longer matches this history's
        // prefix, an aggressive request the cached base was not built for, or usage above the
        // trigger.
        val needCompact = viewBeforeValidation != null && view == null ||
            aggressive && (view == null || !view.aggressive) ||
            current > triggerBase
        // Flush while the live window is still readable: before a compaction, or once usage
        // reaches the high-water mark.
        val watermark = (limits.usable * PRE_COMPACTION_FLUSH_RATIO).toInt()
        // The hook is also offered the history at the high-water line without a compaction. With
        // usable at 100000, that line is 80000.
        if (memoryFlushHook != null && (needCompact || current >= watermark)) {
            maybeFlushBeforeCompact(
                history = history,
                contextTokens = contextTokens,
                currentTokens = current,
                thresholdTokens = triggerBase,
                overflowRecovery = aggressive,
                compacting = needCompact,
            )
        }
        // Below the trigger, the cached base plus the appended messages is reused unchanged.
        if (!needCompact) {
            return Compressed(
                HistoryPruner.limitImages(sent, maxImages),
                view?.folded ?: 0,
                size = current, trigger = triggerBase,
            )
        }
        val compacted = compact(history, limits, fixedOverhead, aggressive)
        views[contextTokens] = compacted
        return Compressed(
            HistoryPruner.limitImages(compacted.base, maxImages),
            compacted.folded,
            rewritten = true,
            size = current,
            trigger = triggerBase,
        )
    }

    /**
     * The provider reported the window overflowed, so the fold must go all the way down regardless
     * of what we estimated. Returns false when the fold is not smaller than what was sent.
     */
    fun overflow(history: List<Message>, contextTokens: Int, fixedOverhead: Int = 0): Boolean {
        val limits = ContextLimits.of(contextTokens, triggerOverride, allowLowOverride = true)
        // The size check below measures against what would have been sent, not the raw history.
        val current = views[contextTokens].let { valid(it, history) }.let { sent(it, history) }
        val currentTokens = UsageMeter.of(current, fixedOverhead, scale)
        // Flush before the forced fold.
        if (memoryFlushHook != null) {
            maybeFlushBeforeCompact(
                history = history,
                contextTokens = contextTokens,
                currentTokens = currentTokens,
                thresholdTokens = limits.trigger,
                overflowRecovery = true,
                compacting = true,
            )
        }
        val compacted = compact(history, limits, fixedOverhead, aggressive = true)
        // A base that is not smaller than what was sent would overflow again at once.
        if (compacted.estimate >= TokenEstimate.of(current)) return false
        views[contextTokens] = compacted
        return true
    }

    /**
     * Invoke [memoryFlushHook] with the span from [flushedCount] to the compaction cut (the boundary
     * begins the retained tail). Three triggers exist: Watermark80 at the high-water line,
     * Compaction before folding, and Overflow on the forced post-overflow fold.
     *
     * A thrown hook is swallowed and compaction proceeds regardless; [flushedCount] advances after
     * the hook call even when it failed.
     */
    private fun maybeFlushBeforeCompact(
        history: List<Message>,
        contextTokens: Int,
        currentTokens: Int,
        thresholdTokens: Int,
        overflowRecovery: Boolean,
        compacting: Boolean,
    ) {
        val flush = memoryFlushHook ?: return
        // The history may now be shorter than what was flushed before, so the start is clamped to
        // keep subList in range.
        val start = flushedCount.coerceIn(0, history.size)
        // Compacting flushes up to the fold boundary; otherwise the whole history.
        val end = if (compacting) {
            val cut = cutIndexForFlush(
                history, if (overflowRecovery) AGGRESSIVE_KEEP else keepRecent,
            )
            // No cut past what was already flushed: flush everything instead.
            if (cut <= start) history.size else cut
        } else {
            history.size
        }
        // When nothing new lies past flushedCount, the hook is not called and flushedCount stays
        // where it is.
        if (end <= start) return // No new slice to flush.
        val trigger = when {
            overflowRecovery -> FlushTriggerReason.Overflow
            compacting -> FlushTriggerReason.Compaction
            else -> FlushTriggerReason.Watermark80
        }
        val slice = history.subList(start, end)
        try {
            flush.onPreCompact(
                PreCompactFlushRequest(
                    history = history,
                    aboutToCompact = slice,
                    contextTokens = currentTokens,
                    currentSize = contextTokens,
                    trigger = thresholdTokens,
                    aggressive = overflowRecovery,
                    reason = trigger,
                ),
            )
        } catch (cancellation: CancellationException) {
            // Cancellation must propagate, so it is rethrown before the generic catch below can
            // absorb it.
            throw cancellation
        } catch (_: Exception) {
            // Flush is best-effort; compaction carries on.
        }
        flushedCount = end
    }

    /**
     * Index of the first tool-call round that a fold keeping [keepRecent] recent rounds leaves
     * intact, or 0 when there are not more tool-call rounds than that.
     */
    private fun cutIndexForFlush(history: List<Message>, keepRecent: Int): Int {
        val starts = history.indices.filter { index ->
            history[index].role == Role.Assistant && history[index].parts.any { it is Part.ToolCall }
        }
        // For example, 10 tool-call rounds with keepRecent 6 give fold 4, so the cut is starts[4]
        // and the first four rounds lie before it.
        val fold = (starts.size - keepRecent).coerceAtLeast(0)
        return if (fold == 0) 0 else starts[fold]
    }

    /** A base is usable only while the messages it was built from are still this history's prefix. */
    private fun valid(view: View?, history: List<Message>): View? = view?.takeIf {
        // This compares messages by equality across the whole covered prefix.
        val base = it.covered.size <= history.size && history.subList(0, it.covered.size) == it.covered
        base
    }

    /**
     * Even with no view this copies, so the result never aliases the caller's history.
     */
    private fun sent(view: View?, history: List<Message>): List<Message> =
        if (view == null) history.toList() else view.base + history.subList(view.covered.size, history.size)

    /**
     * Tries progressively stronger prunes and folds until the estimate fits the target; if the
     * result still exceeds the usable window, oversized messages are shrunk until it fits.
     */
    private fun compact(
        history: List<Message>,
        limits: ContextLimits,
        fixedOverhead: Int,
        aggressive: Boolean,
    ): View {
        // The fixed overhead is charged against both target and limit, so only the messages are
        // measured below.
        val by = UsageMeter.estimate(fixedOverhead, scale) // Share of the budget taken by the fixed overhead.
        val target = limits.target - by
        val limit = limits.usable - by
        val levels = sequence {
            // Normal mode first prunes past rounds, then folds all but the recent ones.
            // Aggressive recovery starts at the coarser prune below.
            if (!aggressive) {
                val observed = HistoryPruner.prune(
                    history,
                    tools,
                    HistoryPruner.Cut(keepRecent),
                )
                // The mildest level prunes past rounds but folds nothing.
                yield(Compressed(observed, 0))
                yield(fold(observed, keepRecent, aggressive = false))
            }
            val observed = HistoryPruner.prune(
                history,
                tools,
                HistoryPruner.LAST,
            )
            // Normal mode tries keepRecent, then 6, then 1; aggressive mode skips straight to 6
            // and 1. distinct drops a repeat when keepRecent already equals one of these.
            val keeps = listOfNotNull(
                if (aggressive) null else keepRecent,
                AGGRESSIVE_KEEP,
                1,
            ).distinct()
            for (keep in keeps) {
                yield(fold(observed, keep, aggressive))
            }
        }
        var best = Compressed(history, 0)
        // The first candidate under target wins. If none fits, best ends as the last and strongest
        // fold; the sequence never yields nothing, so the initial value is always replaced.
        for (candidate in levels) {
            best = candidate
            if (tokens(best.messages) <= target) break
        }
        // Shrinking is checked against the usable limit, which is looser than the target the folds
        // aimed at.
        if (tokens(best.messages) > limit) {
            best = best.copy(
                messages = HistoryPruner.shrinkOversized(best.messages) {
                    tokens(it) <= limit
                },
            )
        }
        // Both lists are copied, so later changes to the caller's list cannot alter what this base
        // claims to cover.
        return View(
            history.toList(),
            best.messages.toList(),
            best.foldedSteps,
            aggressive,
        )
    }

    /**
     * Folds every tool-call round before the [keepRecent] most recent ones into one-line step
     * summaries, keeping the user's messages and pinned context from those rounds. Rounds calling
     * a pinned verb stay whole.
     */
    internal fun fold(pruned: List<Message>, keepRecent: Int, aggressive: Boolean): Compressed {
        val assistantIndexes = pruned.indices.filter { pruned[it].role == Role.Assistant }
        if (assistantIndexes.isEmpty()) return Compressed(pruned, 0)
        val starts = assistantIndexes.filter { index ->
            pruned[index].parts.any { it is Part.ToolCall }
        }
        if (starts.size <= keepRecent) return Compressed(pruned, 0)
        // For example, 15 tool-call rounds with keepRecent 12 give starts[3]. Every assistant
        // round before that index is a candidate, including text-only ones.
        val cutAssistant = starts[starts.size - keepRecent]
        // A round runs from one assistant message up to the next one, or the end.
        fun roundEnd(position: Int): Int = assistantIndexes.getOrNull(position + 1) ?: pruned.size
        // This is indexed by position among all assistant messages, not only the tool-call ones,
        // which matches the positions used in the loop below.
        val roundKinds = assistantIndexes.mapIndexed { position, start ->
            screenKind(pruned.subList(start, roundEnd(position)))
        }
        // Rounds before the keep-recent cut.
        val cutRound = assistantIndexes.count { it < cutAssistant }
        // With diffScreens, rounds from the latest full screen onward keep their screens.
        var latestFull = -1
        if (!aggressive && diffScreens) {
            // Only rounds before the cut are searched, because the tail stays exact anyway.
            latestFull = (0 until cutRound).lastOrNull { roundKinds[it] == ScreenKind.FULL } ?: -1
        }

        // Messages before the first assistant message, the opening prompt, pass through unchanged.
        val out = pruned.subList(0, assistantIndexes.first()).toMutableList()
        var block: MutableList<String>? = null  // one-liners of the current contiguous folded run
        var blockAt = 0
        // Close the open run, if any: in plain mode it becomes one summary message.
        fun closeBlock() {
            // In structured mode the collected lines feed the ledger instead, so no plain summary
            // is emitted.
            if (!structured) block?.takeIf { it.isNotEmpty() }?.let {
                out.add(blockAt, summary(it))
            }
            block = null
        }
        var ledger: StepSummary? = null
        var ledgerAt = 0
        var folded = 0
        val candidates = assistantIndexes.takeWhile { it < cutAssistant }

        for ((position, start) in candidates.withIndex()) {
            val round = pruned.subList(start, roundEnd(position))
            val set = round.first()
            // Only the first tool call of the round's first message gets a line. Any other calls
            // in that round are folded without one.
            val call = set.parts.filterIsInstance<Part.ToolCall>().firstOrNull()
            // A round stays whole when it calls a pinned verb. It also stays whole when it sits at
            // or after the latest full screen and still carries a screen. With latestFull at -1,
            // only the pinned-verb check applies.
            val foldable = tools.verb(call?.name) !in PINNED_VERBS &&
                (latestFull < 0 || position < latestFull || roundKinds[position] == ScreenKind.NONE)
            if (foldable) {
                // The run is opened lazily. blockAt records where it began, so its summary is
                // inserted ahead of the user and pinned messages kept from the same run.
                val element = block ?: mutableListOf<String>().also {
                    block = it
                    blockAt = out.size
                }
                out.addAll(round.filter {
                    isPinnedContext(it) || it.author == Author.User
                }.map { ContextBuilder.withoutRuntimeState(it) })
                // A foldable round without a tool call keeps only its user and pinned messages. It
                // adds no line and does not count as folded.
                if (call != null) {
                    // Step numbers are 1-based positions among all assistant rounds, so numbers
                    // skip where pinned or text-only rounds sit.
                    element += line(position + 1, call, round)
                    folded++
                    if (structured) {
                        if (ledger == null) {
                            ledgerAt = blockAt
                            ledger = StepSummary(goal(pruned.subList(0, assistantIndexes.first())))
                        }
                        ledger = ledger.next(element.last(), okResults(round), said(round))
                    }
                }
            } else {
                closeBlock()
                out.addAll(round)
            }
        }
        closeBlock()
        // The structured ledger goes where the first folded run began.
        val now = ledger; if (now != null) out.add(ledgerAt, notice(now.render(HEADER)))
        // The keep-recent tail stays exact.
        out.addAll(pruned.subList(cutAssistant, pruned.size))
        return Compressed(out, folded)
    }

    /** Whether a round's results carry a full screen, only a screen diff, or no screen. */
    private fun screenKind(round: List<Message>): ScreenKind {
        val parts = round.flatMap { it.parts }
        val verbs = parts.filterIsInstance<Part.ToolCall>().associate { it.id to tools.verb(it.name) }
        var kind = ScreenKind.NONE
        for (result in parts.filterIsInstance<Part.ToolResult>()) {
            // A substring check avoids parsing every result. It only matches these keys written
            // without whitespace before the bracket or brace.
            val json = (if ("\"elements\":[" in result.content || "\"screen\":{" in result.content) {
                parse(result.content)
            } else {
                null
            }) ?: continue
            val screen = json["screen"] as? JsonObject
            // An observation counts as full when its result has an elements array, even without a
            // screen object.
            if (verbs[result.callId] in OBSERVATIONS && json["elements"] is JsonArray) return ScreenKind.FULL
            // A full screen ends the search at once; a diff is only recorded, in case a later
            // result is full.
            if (screen != null && screen["full"] == JsonPrimitive(true)) return ScreenKind.FULL
            if (screen != null) kind = ScreenKind.DIFF
        }
        return kind
    }

    /** The plain-text block that replaces a run of folded steps. */
    private fun summary(lines: List<String>): Message =
        notice((listOf(HEADER, SUMMARY_REMINDER) + lines).joinToString("\n"))

    /** One system note: envelope'd so the model can tell it from the human's words. */
    private fun notice(text: String) = Message(
        Role.User,
        listOf(Part.Text(ContextBuilder.envelope(ContextKind.Notice, SUMMARY_SOURCE, text))),
        Author.Hana,
    )

    /** The human's first prompt, on one line and capped at [GOAL_LIMIT] characters. */
    private fun goal(head: List<Message>): String {
        val text = head.firstOrNull { it.author == Author.User }
            ?.parts?.filterIsInstance<Part.Text>()?.firstOrNull()?.text ?: return ""
        val sentence = text.replace('\n', ' ').trim()
        // A 200-character prompt becomes its first 120 characters plus "…".
        return if (sentence.length <= GOAL_LIMIT) sentence else sentence.take(GOAL_LIMIT) + "…"
    }

    /**
     * The round's successful results, parsed. A result with "ok": false counts as a failure,
     * not a success.
     */
    private fun okResults(
        round: List<Message>,
    ): List<JsonObject> = round.flatMap { it.parts }
        .filterIsInstance<Part.ToolResult>()
        .filter { !it.error }
        .mapNotNull { parse(it.content) }
        .filter { (it["ok"] as? JsonPrimitive)?.booleanOrNull != false }

    /** The round's own claim: what the model SAID, as opposed to what the result SHOWED. */
    private fun said(round: List<Message>): String? =
        round.first().parts.filterIsInstance<Part.Text>()
            .joinToString(" ") { it.text }.trim().takeIf { it.isNotEmpty() }

    /** Whether the message is a context envelope of a pinned kind. */
    private fun isPinnedContext(message: Message): Boolean =
        ContextBuilder.kindOf(message)?.pinned == true

    /** One line per folded step: tool name, clipped target, screenshot id and outcome. */
    private fun line(step: Int, call: Part.ToolCall, round: List<Message>): String {
        val target = target(parse(call.argsJson))
            ?.let { "(${clip(it)})" } ?: ""
        val result = round.flatMap { it.parts }
            .filterIsInstance<Part.ToolResult>()
            .firstOrNull { it.callId == call.id }
        // Non-observing tools may report the screenshot inside their "screen" object.
        val shot = result?.let { parse(it.content) }?.let { json ->
            val id = if (tools.verb(call.name) in OBSERVATIONS) {
                json["screenshotId"]
            } else {
                (json["screen"] as? JsonObject)?.get("screenshotId") ?: json["screenshotId"]
            }
            (id as? JsonPrimitive)?.contentOrNull
        }?.let { " #$it" } ?: ""
        // This produces a line like "Step 3 tap(Settings) → applied", with " #id" after the target
        // when a screenshot id is present.
        return "Step $step ${clip(call.name)}$target$shot" +
            " → ${outcome(result)}"
    }

    /** The step's outcome: applied, no change, failed, no result, or the tool's own error code. */
    private fun outcome(result: Part.ToolResult?): String {
        if (result == null) return NO_RESULT
        val json = parse(result.content)
            ?: return if (result.error) result.content.trim().takeIf { CODE.matches(it) } ?: FAILED else APPLIED
        // A result with "ok": false is a soft failure.
        if (result.error || (json["ok"] as? JsonPrimitive)?.booleanOrNull == false)
            // "error" wins over "reason", and only code-shaped values survive, so free-text errors
            // become "failed".
            return (outcomeField(json, "error") ?: outcomeField(json, "reason"))?.takeIf { CODE.matches(it) }
                ?: FAILED
        // A missing or non-boolean "changed" counts as applied.
        return if ((json["changed"] as? JsonPrimitive)?.booleanOrNull == false) UNCHANGED else APPLIED
    }

    private fun outcomeField(json: JsonObject, key: String): String? =
        (json[key] as? JsonPrimitive)?.contentOrNull

    /** The first non-blank argument among [TARGET_KEYS], else the "x,y" coordinates. */
    private fun target(args: JsonObject?): String? {
        if (args == null) return null
        for (key in TARGET_KEYS) {
            val value = (args[key] as? JsonPrimitive)?.contentOrNull
            if (!value.isNullOrBlank()) return value
        }
        val x = (args["x"] as? JsonPrimitive)?.contentOrNull
        val y = (args["y"] as? JsonPrimitive)?.contentOrNull
        // Coordinates are used only when both x and y are present.
        return if (x != null && y != null) "$x,$y" else null
    }

    private fun clip(value: String): String {
        val flat = value.replace('\n', ' ').trim()
        // Targets longer than 20 characters are cut to 20 plus "…".
        return if (flat.length <= TARGET_LIMIT) flat else flat.take(TARGET_LIMIT) + "…"
    }

    private fun parse(json: String): JsonObject? = try {
        // Blank content parses as an empty object. Valid JSON that is not an object yields null,
        // the same as malformed input.
        Json.parseToJsonElement(json.ifBlank { "{}" }) as? JsonObject
    } catch (_: SerializationException) {
        null
    }

    private enum class ScreenKind {
        NONE,
        FULL,
        DIFF,
    }

    companion object {
        const val HEADER = "Earlier steps (compressed):"
        private const val SUMMARY_SOURCE = "earlier steps"
        const val SUMMARY_REMINDER =
            "Only the latest user message is the current task, and the tools are still available; " +
                "earlier user messages are for reference only."
        private const val TARGET_LIMIT = 20
        private const val GOAL_LIMIT = 120
        private val TARGET_KEYS = listOf("target", "text", "package", "query", "direction", "key", "name", "ref", "seconds")
        private const val FAILED = "failed"
        private const val NO_RESULT = "no result"
        private const val UNCHANGED = "no change"
        private const val APPLIED = "applied"
        /**
         * A code starts with a lowercase letter and is at most 64 characters long.
         */
        private val CODE = Regex("[a-z][a-z0-9_:]{0,63}")

        /** Verbs that read the screen. */
        private val OBSERVATIONS = setOf(Verb.Observe, Verb.ListElements)
        /** Rounds calling these verbs are never folded. */
        private val PINNED_VERBS = setOf(Verb.HandToUser, Verb.AskUser, Verb.RequestConfirmation)

        /** Scale applied to the token estimate until [calibrate] has been called. */
        const val UNCALIBRATED_SCALE = 1.2
        /** Tool-call rounds kept unfolded when compacting aggressively. */
        const val AGGRESSIVE_KEEP = 6
        /**
         * Share of [ContextLimits.usable] at which [MemoryFlushHook.onPreCompact] is offered the
         * history even before a compaction is needed.
         */
        const val PRE_COMPACTION_FLUSH_RATIO = 0.8
    }
}
