package com.dradedex.agent.core.agent

import com.dradedex.agent.core.action.ConfirmDecision
import com.dradedex.agent.core.edge.EdgeDecisionPort
import com.dradedex.agent.core.memory.MemoryFlushHook
import com.dradedex.agent.core.model.Author
import com.dradedex.agent.core.model.ChatModel
import com.dradedex.agent.core.model.Message
import com.dradedex.agent.core.model.ModelError
import com.dradedex.agent.core.model.ModelReply
import com.dradedex.agent.core.model.Part
import com.dradedex.agent.core.model.Role
import com.dradedex.agent.core.model.StopReason
import com.dradedex.agent.core.model.StreamingChatModel
import com.dradedex.agent.core.model.ToolSpec
import com.dradedex.agent.core.model.Usage
import com.dradedex.agent.core.record.Redactor
import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.core.tool.ToolDispatcher
import com.dradedex.agent.core.tool.parseArgs
import com.dradedex.agent.core.trace.RunTrace
import com.dradedex.agent.core.usage.BudgetBreaker
import com.dradedex.agent.core.vision.ImageBudget
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Model completion policy: route each model call by its step shape, reuse request-shaped
 * token measurements, compress when the history is near the window, and retry/fall back to
 * a main model when a light model's output is below bar. Which model answers which call is
 * the [ModelRouter]'s decision; the measurements are the [UsageMeter]'s. Overflow/compaction
 * recovery is the [CompactionPolicy] transition.
 */
class ModelCaller(
    private val model: ChatModel,
    private val tools: ToolDispatcher,
    private val router: ModelRouter?,
    private val flags: SpeedFlags,
    private val retry: RetryPolicy,
    private val emit: (RunEvent) -> Unit,
    private val now: () -> Long,
    private val autonomous: Boolean = false,
    private val trace: RunTrace? = null,
    private val edgePort: EdgeDecisionPort = EdgeDecisionPort.NONE,
    private val memoryFlushHook: MemoryFlushHook? = null,
    private val budgetBreaker: BudgetBreaker? = null,
) {
    /**
     * Wall-clock between the start of the latest model call and its actual request, which
     * includes any model-error backoff slept within that call.
     */
    var lastRetryWaitMs: Long = 0
        private set

    /**
     * Cumulative backoff sleep across the whole run (reset on [reset]), handed to
     * [RetryPolicy.delayFor] by every [complete] call.
     */
    private var taskRetryWaitMs: Long = 0

    /** One compressor per distinct model, not per call. */
    private val compressors = IdentityHashMap<ChatModel, ContextCompressor>()

    /** Compaction recovery state per model — see [CompactionState]. */
    private val compactions = IdentityHashMap<ChatModel, CompactionState>()

    /**
     * The system prompt used for every call that doesn't bring its own. Set at run start via [reset].
     */
    var systemPrompt: String = ""

    // ── per-request measurement side-state ───────────────────────────────────────────────
    private val lightReplies = Collections.newSetFromMap<Message>(IdentityHashMap())
    private val anchors = IdentityHashMap<Message, Pair<ChatModel, UsageMeter.Anchor>>()
    private val lastOverhead = IdentityHashMap<ChatModel, Int>()
    private var lastTriggerLogged = -1

    /**
     * Routing needs both the light-steps flag and an active router. A configured but inactive
     * router only records roles.
     */
    private val routing: Boolean get() = flags.lightSteps && router?.active == true
    /** Record the light/main split per call whenever a light tier is configured. */
    val recordRoles: Boolean get() = flags.lightSteps && router != null

    /** Start-of-run boot: set the prompt and forget every per-run state. */
    fun reset(prompt: String) {
        systemPrompt = prompt
        compactions.clear()
        taskRetryWaitMs = 0L
        compressors.values.forEach(ContextCompressor::forget)
        lightReplies.clear()
        anchors.clear()
        lastOverhead.clear()
    }

    /** Record which model produced [m] and the usage anchor its request was measured at. */
    fun noteReply(m: Message, used: ChatModel, usage: Usage?) {
        if (router?.isLight(used) == true) lightReplies.add(m)
        // An anchor is stored only once [used] has completed at least one request this run (so
        // [lastOverhead] holds its overhead) and the reply reported usage.
        lastOverhead[used]?.let { overhead -> if (usage != null) anchors[m] = used to UsageMeter.Anchor(usage, overhead) }
    }

    /**
     * An anchor is reused only when it was measured on this same model instance. A count from
     * another tier's tokenizer or overhead would skew the estimate.
     */
    private fun requestTokens(messages: List<Message>, using: ChatModel, overhead: Int, scale: Double): Int =
        UsageMeter.of(messages, overhead, scale) { m ->
            anchors[m]?.takeIf { it.first === using }?.second
        }

    /** `light`/`main` for the given model, straight off the model identity. */
    fun roleOf(m: ChatModel): String = if (router?.isLight(m) == true) ROLE_LIGHT else ROLE_MAIN

    /**
     * Cross-step model routing. The edge fast reflex runs first; otherwise the [ModelRouter] picks a model
     * from `track.context(step, ...)`. With routing off / no router, or when the pick is main, this is [ask]
     * on [model]. When the pick is light, it is tried ONCE ([RetryPolicy.NONE]) on the [history] + tools; a
     * reply without a tool call, or with one that [needsMain], trips [ModelRouter.noteTrouble] and is re-asked
     * on main. A credential/account/model error disables the light model via [ModelRouter.disable]. A budget
     * breaker downgrade prefers a light pick from the [ModelScene.EdgeReflex] scene.
     */
    internal suspend fun routed(
        history: List<Message>,
        specs: List<ToolSpec>,
        track: StepTrack,
        step: Int,
        /** Non-null → stream visible text. See [ask]. */
        onText: ((String) -> Unit)? = null,
    ): RoutedOutcome {
        val start = now()
        // The edge fast reflex runs before any prompt assembly; a hit returns without asking a model.
        val userText = history.firstOrNull { it.author == Author.User }
            ?.parts?.filterIsInstance<Part.Text>()?.firstOrNull()?.text.orEmpty()
        if (userText.isNotBlank()) {
            EdgeFastReflex.inspect(history, userText, step, edgePort)?.let { edge ->
                val t = now()
                emit(RunEvent.State(t, "edge_fast_reflex", edge.reason))
                // An edge hit reports [model] as the answering model, although no model was asked.
                return RoutedOutcome(edge.reply, model, start)
            }
        }
        val breakerDown = budgetBreaker?.shouldDowngradeToLight() == true
        // When the budget breaker signals a downgrade, route this step even if routing is off.
        val effectiveRouter = if (router == null || routing || breakerDown) router else null
        if (effectiveRouter == null) {
            return RoutedOutcome(ask(history, specs, step, onText = onText), model, start)
        }
        val router = effectiveRouter
        // The step counts as fullscreen when either of the last two messages carries an image.
        val fullscreen = history.takeLast(2).any { m -> m.parts.any { it is Part.Image } }
        val context = track.context(step, fullscreen)
        // Breaker forces a light pick through the EdgeReflex scene, else the normal pick.
        val picked = if (breakerDown) {
            val edgePick = effectiveRouter.pickForScene(ModelScene.EdgeReflex, context)
            // If the EdgeReflex scene does not yield a light model, the normal pick is used
            // instead.
            if (effectiveRouter.isLight(edgePick)) edgePick else effectiveRouter.pick(context)
        } else effectiveRouter.pick(context)
        if (!router.isLight(picked)) {
            return RoutedOutcome(ask(history, specs, step, onText = onText), model, start)
        }
        // Light attempt: single try, NO backoff — below bar means escalate to main now, not after a retry.
        var baseReply: ModelReply? = null
        var infra: String? = null
        try {
            // The light model answers from the view adapted for it (see [viewFor]).
            baseReply = complete(viewFor(history, picked), specs, picked, RetryPolicy.NONE, step, onText)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not treated as a light-model failure and
            // escalated to main.
            throw e
        } catch (e: Exception) {
            infra = e.message ?: e.javaClass.simpleName
            // These errors disable the light model for later steps. Any other failure only
            // escalates this step.
            if (e is ModelError.Auth || e is ModelError.QuotaExceeded || e is ModelError.ModelNotFound || e is ModelError.ModelNotAvailable || e is ModelError.ToolsUnsupported || e is ModelError.ChatGptLimitReached ||
                e is ModelError.ChatGptNotEligible || e is ModelError.SignInExpired || e is ModelError.AccountPlanNotAllowed) router.disable()
        }
        val text = baseReply?.parts?.filterIsInstance<Part.Text>()?.joinToString("") { it.text }?.trim().orEmpty()
        val toolCall = baseReply?.parts?.filterIsInstance<Part.ToolCall>()?.firstOrNull()

        // Tool Call Drop-Out Rescue: if light model failed natively but contains a tool text structure or regex action, rescue it
        var effectiveToolCall = toolCall
        var effectiveBaseReply = baseReply
        // The rescue runs only when the light reply has no native tool call but does have text.
        if (toolCall == null && text.isNotBlank()) {
            val rescued = extractToolCallFromText(text, specs)
            if (rescued != null) {
                effectiveToolCall = rescued
                effectiveBaseReply = ModelReply(
                    parts = listOf(Part.Text(text), rescued),
                    stopReason = StopReason.ToolUse,
                    usage = baseReply?.usage
                )
            }
        }

        // A rescued call still faces [needsMain], just as a native call does.
        if (effectiveToolCall == null || effectiveBaseReply == null || needsMain(effectiveToolCall)) {
            // Light did not clear the bar (no tool call, or one that needs main) → escalate to main.
            router.noteTrouble()
            val t = now()
            emit(
                RunEvent.ModelReply(
                    t, step, RunEvent.clip(Redactor.text(text)), effectiveToolCall?.name,
                    effectiveToolCall?.let { Redactor.args(tools.verb(it.name), it.argsJson, secret = true) },
                    baseReply?.usage?.inputTokens, baseReply?.usage?.outputTokens, baseReply?.usage?.cachedInputTokens,
                    now() - start, picked.name, "light_rejected",
                ),
            )
            val escalate = now()
            emit(
                RunEvent.State(
                    escalate, "light_to_main",
                    effectiveToolCall?.name ?: if (baseReply == null) infra ?: "light_error" else "no_tool",
                ),
            )
            // Clears any text streamed by the light attempt before main starts streaming.
            onText?.invoke("")
            val escalateStarted = now()
            // The outcome's start is the escalation time, so main's latency excludes the failed
            // light attempt.
            return RoutedOutcome(ask(history, specs, step, onText = onText), model, escalateStarted)
        }
        return RoutedOutcome(effectiveBaseReply, picked, start)
    }

    /**
     * A light step's tool call needs main when the tool is main-only ([ModelRouter.mainOnly]) or, outside
     * autonomous mode, when the call may be irreversible ([ConfirmDecision.mayBeIrreversible]).
     */
    private fun needsMain(call: Part.ToolCall): Boolean =
        ModelRouter.mainOnly(call.name, tools.verb(call.name)) ||
            (!autonomous && ConfirmDecision.mayBeIrreversible(tools, call.name, parseArgs(call.argsJson)))

    /**
     * Ask [using] once (default = main) with [retry] backoff on transient errors. Sets [lastRetryWaitMs]
     * to the time spent before the actual request, backoff included.
     *
     * [onText]: when non-null, visible text is handed to it — streamed by a [StreamingChatModel], or as the
     * assembled text in one piece otherwise. The returned reply is the same assembled final either way.
     * When `onText` is null the call is a plain blocking completion.
     */
    suspend fun ask(
        history: List<Message>,
        specs: List<ToolSpec>,
        step: Int,
        using: ChatModel = model,
        onText: ((String) -> Unit)? = null,
    ): ModelReply = complete(viewFor(history, using), specs, using, retry, step, onText)

    /**
     * The history a model ACTUALLY reads for this request — the mixed-model adapter seam.
     *
     * One transcript is shared by light and main. Assistant replies from the other tier (light replies
     * for a main-tier request, main replies for a light-tier request) lose their [Part.Thinking] parts and
     * their [Part.ToolCall.opaque] data, so each side reasons in its own idiom. Actions are untouched — a
     * call that happened is a call that happened, whoever emitted it. Within a tier the history is replayed
     * verbatim.
     */
    private fun viewFor(history: List<Message>, to: ChatModel): List<Message> {
        val switched = router?.isLight(to) == true
        // A main-tier request with no light replies yet returns the same list instance, so nothing
        // is copied.
        if (!switched && lightReplies.isEmpty()) return history
        return history.map { m ->
            if (m.role != Role.Assistant || (m in lightReplies) == switched) return@map m
            val parts = m.parts
            // Skip the copy when there is nothing to strip. [anchors] and [lightReplies] are
            // identity-keyed, so a copied message would lose its usage anchor and its tier mark.
            if (parts.none { it is Part.Thinking || (it is Part.ToolCall && it.opaque != null) }) return@map m
            m.copy(parts = parts.mapNotNull { p ->
                when {
                    p is Part.Thinking -> null
                    p is Part.ToolCall && p.opaque != null -> p.copy(opaque = null)
                    else -> p
                }
            })
        }
    }

    private suspend fun complete(
        history: List<Message>,
        specs: List<ToolSpec>,
        using: ChatModel,
        policy: RetryPolicy,
        step: Int,
        onText: ((String) -> Unit)?,
        customPrompt: String? = null,
    ): ModelReply {
        // Reset at the start of every call so the value never carries over from the previous call.
        lastRetryWaitMs = 0
        val began = now()
        // Overhead = system prompt + tool catalog: everything a request carries besides the history.
        val prompt = customPrompt ?: systemPrompt
        val overhead = TokenEstimate.of(prompt) + specs.sumOf { TokenEstimate.of(it.name + it.description + it.parametersJsonSchema) }
        val window = using.capabilities.contextTokens
        val compressor = compressorFor(using)
        // Per-model recovery state, so one model's overflow doesn't latch compaction for another.
        var compaction = compactions[using] ?: CompactionState()
        var retries = 0
        var compactedThisCall = false
        // Marks the next traced request as following an overflow compaction.
        var overflowMarker = false
        while (true) {
            // Measure the recovered current view, then compress the history against the window.
            val invariant = ContextRecovery.ensure(history, compressor.current(history, window))
            val admitted = compressor.compress(
                history, window, requestTokens(invariant, using, overhead, compressor.scale),
                compaction.aggressive, overhead, using.capabilities.maxImages,
            )
            // A rewritten history changes the request shape, so every stored measurement is
            // dropped rather than reused against different messages.
            if (admitted.rewritten) anchors.clear()
            val sized = ContextRecovery.ensure(history, admitted.messages)
            // Reuse the compressor's estimate only when recovery returned its list untouched.
            // Otherwise re-estimate the recovered list.
            val compressed = if (sized === admitted.messages) admitted
                else admitted.copy(messages = sized, estimate = TokenEstimate.of(sized))
            var folded: Boolean
            // [CompactionPolicy.sent] returns the new state paired with whether steps were folded.
            compaction = CompactionPolicy.sent(compaction, compressed.foldedSteps).also { folded = it.second }.first
            if (folded) emit(RunEvent.Compressed(now(), compressed.foldedSteps))
            if (admitted.rewritten) {
                lastTriggerLogged = admitted.trigger
                emit(RunEvent.State(now(), "ctx", "size=${admitted.size} trigger=${admitted.trigger} est=${admitted.estimate} rewritten=${admitted.rewritten}"))
            }
            compactions[using] = compaction
            // STRUCTURED: prune older observations, cut by the count of assistant tool-call turns.
            val pruned = if (flags.structuredCompaction) {
                val assistantTurns = compressed.messages.count { m ->
                    m.role == Role.Assistant && m.parts.any { p -> p is Part.ToolCall }
                }
                HistoryPruner.prune(
                    compressed.messages, tools.index,
                    cut = HistoryPruner.steppedCut(assistantTurns, 3, 1),
                    prePruneHook = memoryFlushHook,
                )
            } else {
                compressed.messages
            }
            // Enforce the image byte/count budget on what is sent (after prune).
            val budgetLimits = ImageBudget.Limits(
                maxTotalBytes = 20_971_520L,
                maxImages = if (flags.structuredCompaction) 8 else Int.MAX_VALUE,
            )
            val budgetResult = ImageBudget.enforce(pruned, budgetLimits)
            if (budgetResult.foldedCount > 0) {
                emit(RunEvent.State(now(), "image_budget_folded", "folded=${budgetResult.foldedCount} bytes=${budgetResult.foldedBytes}"))
            }
            val packed = budgetResult.messages
            // The budget breaker may stop the call before anything is sent.
            budgetBreaker?.checkOrThrow()
            try {
                // Expose exactly the observations visible in this request.
                if (tools.inlineScreen) tools.setVisibleObservations(visibleReads(packed))
                // Measured from the top of this call, so it also covers compression and any
                // backoff slept in earlier loop passes.
                lastRetryWaitMs = now() - began
                val reply = if (trace == null) completeSend(onText, using, prompt, packed, specs) else {
                    trace.modelCall(
                        step, using, tools::verb,
                        when {
                            overflowMarker -> "overflow_compaction folded=${admitted.foldedSteps}"
                            // Tagged only when the rewrite actually changed the messages compared
                            // with the recovered view.
                            admitted.rewritten && invariant != compressed.messages -> "history_rewritten folded=${admitted.foldedSteps}"
                            else -> ""
                        }.also { overflowMarker = false },
                        packed,
                    ) { completeSend(onText, using, prompt, packed, specs) }
                }
                // Calibrate the measurement against what was actually sent.
                lastOverhead[using] = overhead
                // Calibrates the compressor's estimate plus overhead against the reported input
                // tokens, for example 9,000 + 1,000 estimated against 11,000 reported. The
                // estimate is taken before pruning and the image budget.
                reply.usage?.let { u -> compressor.calibrate(compressed.estimate + overhead, u.inputTokens) }
                return reply
            } catch (ctl: ModelError.ContextTooLong) {
                onText?.invoke("") // partial text from a discarded reply must not reach the user
                // Overflow: compact and re-ask if the policy allows, otherwise rethrow.
                val overflow = CompactionPolicy.overflow(compaction, compactedThisCall) {
                    compressor.overflow(history, window, overhead)
                }
                compaction = overflow.first
                var compacted: Boolean
                compacted = overflow.second
                compactions[using] = compaction
                if (compacted) {
                    // Compaction rewrote the history, so the old measurements no longer match. The
                    // loop then re-measures, recompresses and resends.
                    anchors.clear()
                    overflowMarker = true
                    compactedThisCall = true
                    continue
                }
                throw ctl
            } catch (e: ModelError) {
                onText?.invoke("") // a discarded reply's partial text must not reach the user
                // A null delay means the error is not retried here and is rethrown. The run-wide
                // total is passed so the policy can weigh all backoff slept so far.
                val backoff = policy.delayFor(e, retries, taskRetryWaitMs) ?: throw e
                retries++
                taskRetryWaitMs += backoff
                emit(RunEvent.State(now(), "model_retry", "${roleOf(using)} ${RetryPolicy.label(e)} #$retries ${backoff}ms"))
                delay(backoff)
            }
        }
    }

    private suspend fun completeSend(
        onText: ((String) -> Unit)?,
        model: ChatModel,
        s: String,
        packed: List<Message>,
        specs: List<ToolSpec>,
    ): ModelReply {
        // A null [onText] means nothing streams, even on a [StreamingChatModel].
        if (onText == null) return model.complete(s, packed, specs) // aux path — plain blocking call
        if (model is StreamingChatModel) return model.completeStreaming(s, packed, specs, onText)
        // Non-streaming model: emit the gathered visible text as a single delta.
        val reply = model.complete(s, packed, specs)
        val text = reply.parts.filterIsInstance<Part.Text>().joinToString("") { it.text }
        // Empty visible text produces no callback.
        if (text.isNotEmpty()) onText(text)
        return reply
    }

    /**
     * Created once per model instance, with that model's own compaction trigger.
     */
    private fun compressorFor(m: ChatModel) = compressors.getOrPut(m) {
        ContextCompressor(tools.index, structured = flags.structuredCompaction, diffScreens = tools.inlineScreen, triggerOverride = m.capabilities.compactionTriggerTokens, memoryFlushHook = memoryFlushHook)
    }

    companion object {
        const val ROLE_LIGHT = "light"
        const val ROLE_LIGHT_REJECTED = "light_rejected"
        const val ROLE_MAIN = "main"

        /** Phone action tools for the light tier. */
        val LIGHT_ACTION_TOOLS = setOf("phone_tap", "phone_type_text", "phone_type", "phone_swipe", "phone_back", "phone_wait", "phone_observe", "phone_hotkey")

        /**
         * Tool Call Drop-Out Rescue: Parse out and reconstruct `ToolCall` directly from raw message text
         * if the model dumps its reasoning as text-structured XML tool calls or simple function strings.
         */
        internal fun extractToolCallFromText(text: String, allowedTools: List<ToolSpec>): Part.ToolCall? {
            if (text.isBlank()) return null
            val allowedNames = allowedTools.map { it.name }.toSet()

            // 1. Try matching raw `<tool_call>{"name": "...", "arguments": {...}}</tool_call>` blocks
            val xmlRegex = Regex("<tool_call>\\s*(\\{.*?\\})\\s*</tool_call>", RegexOption.DOT_MATCHES_ALL)
            xmlRegex.find(text)?.let { match ->
                val jsonRaw = match.groupValues[1]
                // If the JSON fails to parse, or names a tool not in [allowedTools], fall through
                // to the next pattern.
                tryParseToolJson(jsonRaw, allowedNames)?.let { return it }
            }

            // 2. Try matching simplified toolname(args)
            val simpleRegex = Regex("(phone_\\w+)\\s*\\((.*?)\\)")
            simpleRegex.find(text)?.let { match ->
                val toolName = match.groupValues[1]
                val argsStr = match.groupValues[2].trim()
                // A disallowed name falls through to the later patterns rather than returning
                // null.
                if (allowedNames.contains(toolName)) {
                    val argsObj = parseSimpleArgs(argsStr)
                    return Part.ToolCall(id = "rescued_${System.currentTimeMillis()}", name = toolName, argsJson = argsObj.toString())
                }
            }

            // 3. Try matching raw JSON dumps that contain `"name": "..."` with arguments/parameters
            val jsonDirectRegex = Regex("(\\{\\s*\"name\"\\s*:\\s*\".*?\"\\s*,\\s*\"(?:arguments|parameters)\"\\s*:\\s*\\{.*?\\}\\s*\\})", RegexOption.DOT_MATCHES_ALL)
            jsonDirectRegex.find(text)?.let { match ->
                val jsonRaw = match.groupValues[1]
                tryParseToolJson(jsonRaw, allowedNames)?.let { return it }
            }

            // 4. Try matching `@e<number>` to rescue phone_tap dropped calls
            val refRegex = Regex("(?:phone_tap\\s+|点击\\s+|tap\\s+)?(@e\\d+)")
            refRegex.find(text)?.let { match ->
                val refId = match.groupValues[1]
                if (allowedNames.contains("phone_tap")) {
                    val args = buildJsonObject { put("ref", refId) }
                    return Part.ToolCall(id = "rescued_${System.currentTimeMillis()}", name = "phone_tap", argsJson = args.toString())
                }
            }

            // 5. Try matching raw coordinate strings like `click(500, 300)` or `[500, 300]`
            val coordRegex = Regex("(?:click\\s*\\(?|point\\s*=\\s*\\[?|tap\\s*\\(?|\\[)\\s*(\\d{2,4})\\s*,\\s*(\\d{2,4})\\s*[\\)\\]]?", RegexOption.IGNORE_CASE)
            coordRegex.find(text)?.let { match ->
                val x = match.groupValues[1].toIntOrNull()
                val y = match.groupValues[2].toIntOrNull()
                if (x != null && y != null && allowedNames.contains("phone_tap")) {
                    val args = buildJsonObject { put("x", x); put("y", y) }
                    return Part.ToolCall(id = "rescued_${System.currentTimeMillis()}", name = "phone_tap", argsJson = args.toString())
                }
            }

            // 6. Try matching direct back-navigation strings like "back"
            if (text.trim().equals("back", ignoreCase = true) && allowedNames.contains("phone_back")) {
                return Part.ToolCall(id = "rescued_${System.currentTimeMillis()}", name = "phone_back", argsJson = buildJsonObject {}.toString())
            }

            return null
        }

        private fun tryParseToolJson(raw: String, allowedNames: Set<String>): Part.ToolCall? {
            return try {
                val element = Json.parseToJsonElement(raw)
                if (element is JsonObject) {
                    val nameElement = element["name"]?.let { it as? JsonPrimitive }
                    val name = nameElement?.contentOrNull ?: return null
                    if (allowedNames.contains(name)) {
                        // "arguments" wins over "parameters". A call with neither gets an empty
                        // object.
                        val argsElement = element["arguments"] ?: element["parameters"] ?: JsonObject(emptyMap())
                        Part.ToolCall(id = "rescued_${System.currentTimeMillis()}", name = name, argsJson = argsElement.toString())
                    } else null
                } else null
            } catch (_: Exception) {
                null
            }
        }

        private fun parseSimpleArgs(argsStr: String): JsonObject {
            val map = mutableMapOf<String, JsonElement>()
            // Splits on every comma and drops pieces without "=". For example, `x=5, y=7,
            // text='hi'` gives {"x":5,"y":7,"text":"hi"}.
            val pairs = argsStr.split(",")
            for (p in pairs) {
                val kv = p.split("=", limit = 2)
                if (kv.size == 2) {
                    val k = kv[0].trim().removeSurrounding("\"").removeSurrounding("'")
                    val vRaw = kv[1].trim().removeSurrounding("\"").removeSurrounding("'")
                    // An integer parse is tried before a strict boolean, and only exact
                    // "true"/"false" become booleans. Anything else stays a string.
                    val vInt = vRaw.toIntOrNull()
                    val vBool = vRaw.toBooleanStrictOrNull()
                    if (vInt != null) {
                        map[k] = JsonPrimitive(vInt)
                    } else if (vBool != null) {
                        map[k] = JsonPrimitive(vBool)
                    } else {
                        map[k] = JsonPrimitive(vRaw)
                    }
                }
            }
            return JsonObject(map)
        }
    }
}

/**
 * 收集模型见过的快照 id：工具结果内容若是 JSON 对象，取其 `screen` 对象（没有时取带 `elements` 数组的对象本身）
 * 里的 `snapshotId`。解析不了的结果跳过。
 */
fun visibleReads(messages: List<Message>): Set<String> {
    val ids = HashSet<String>()
    for (message in messages) {
        for (part in message.parts) {
            if (part !is Part.ToolResult) continue
            val obj =
                try {
                    Json.parseToJsonElement(part.content) as? JsonObject
                } catch (e: SerializationException) {
                    null
                } ?: continue
            val screen = obj["screen"] as? JsonObject ?: obj.takeIf { it["elements"] is JsonArray } ?: continue
            (screen["snapshotId"] as? JsonPrimitive)?.contentOrNull?.let { ids += it }
        }
    }
    return ids
}
