package com.dradedex.agent.core.agent

import com.dradedex.agent.core.action.ActionExecutor
import com.dradedex.agent.core.action.ActionOutcome
import com.dradedex.agent.core.action.Origin
import com.dradedex.agent.core.assembly.knownToolNames
import com.dradedex.agent.core.edge.EdgeDecisionPort
import com.dradedex.agent.core.guard.OperationGuards
import com.dradedex.agent.core.memory.MemoryFlushHook
import com.dradedex.agent.core.model.Author
import com.dradedex.agent.core.model.ChatModel
import com.dradedex.agent.core.model.Message
import com.dradedex.agent.core.model.ModelReply
import com.dradedex.agent.core.model.Part
import com.dradedex.agent.core.model.Role
import com.dradedex.agent.core.model.StopReason
import com.dradedex.agent.core.observation.Place
import com.dradedex.agent.core.record.Redactor
import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.core.record.RunSink
import com.dradedex.agent.core.replay.RouteMatcher
import com.dradedex.agent.core.run.RunInbox
import com.dradedex.agent.core.run.RunSpec
import com.dradedex.agent.core.tool.HandBack
import com.dradedex.agent.core.tool.Outcome
import com.dradedex.agent.core.tool.ToolDispatcher
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.parseArgs
import com.dradedex.agent.core.trace.RunTrace
import com.dradedex.agent.core.usage.BudgetBreaker
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The agent loop: turns one goal into model calls and tool calls until the model answers, gives
 * up, a guard stops it, the step limit is reached or the user cancels.
 *
 * Each step: wait on the [gate], take the user's steering messages from the inbox, ask the model
 * (through [ModelCaller], which routes, compresses and retries), run its first tool call through
 * the [ActionExecutor] (guards, confirmation, taint check) with a [LoopFollowUp] that writes the
 * result back into the history, then turn the outcome into the next [TaskState] ([StopRules]).
 * A reply without a tool call is the answer. Before the first step a recorded route is replayed
 * when one matches the goal ([RouteReplay]).
 *
 * [executorOf] builds the run's executor from the loop's gate and guards, so the owner of the run
 * supplies the recorder, approvals and taint guard.
 */
class AgentLoop(
    val tools: ToolDispatcher,
    private val model: ChatModel,
    private val sink: RunSink,
    private val executorOf: (gate: suspend () -> Unit, guards: OperationGuards) -> ActionExecutor,
    private val maxSteps: Int = DEFAULT_MAX_STEPS,
    private val router: ModelRouter? = null,
    private val flags: SpeedFlags = SpeedFlags(),
    private val retry: RetryPolicy = RetryPolicy(),
    private val routes: RouteMatcher? = null,
    private val edgePort: EdgeDecisionPort = EdgeDecisionPort.NONE,
    private val memoryFlushHook: MemoryFlushHook? = null,
    private val budgetBreaker: BudgetBreaker? = null,
    private val trace: RunTrace? = null,
    private val userScreens: UserScreenTurns? = null,
    private val autonomous: Boolean = false,
    private val gate: suspend () -> Unit = {},
    private val clock: () -> Long = System::currentTimeMillis,
    /** The phone's launchable apps (package, label), for the fast path. */
    private val installedApps: suspend () -> List<Pair<String, String>> = { emptyList() },
) {
    private val _state = MutableStateFlow<TaskState>(TaskState.Idle)

    /** The run's current state. */
    val state: StateFlow<TaskState> = _state.asStateFlow()

    /** The running loop, once started (see [runLoopInScope]). */
    @Volatile
    var job: Deferred<TaskState>? = null

    /** Set by [cancel]; a loop started after it is cancelled at once. */
    @Volatile
    var cancelRequested: Boolean = false
        private set

    val caller: ModelCaller = ModelCaller(
        model, tools, router, flags, retry, callerEmit(), callerNow(),
        autonomous = autonomous, edgePort = edgePort, memoryFlushHook = memoryFlushHook,
        budgetBreaker = budgetBreaker, trace = trace,
    )

    internal val user: UserExchange = UserExchange(this)

    internal val ctx = ContextBuilder()

    fun emit(event: RunEvent) = sink.event(event)

    fun now(): Long = clock()

    suspend fun awaitGate() = gate()

    internal fun publish(s: TaskState) {
        _state.value = s
    }

    /** The user's answer to the question the run is waiting on. */
    fun answerInput(text: String) = user.answer(text)

    /** The phone handed back after a takeover. */
    suspend fun answerTakeover(back: HandBack) = user.handBack(back)

    /** The user's decision on the confirmation the run is waiting on. */
    fun answerConfirmation(allow: Boolean) = user.decide(allow)

    /** Stops the run. */
    fun cancel() {
        cancelRequested = true
        job?.cancel()
    }

    /** Runs [spec]'s goal, after [priorTurns] of its conversation; the inbox carries steering. */
    suspend fun run(spec: RunSpec, inbox: RunInbox?, priorTurns: List<Turn> = emptyList()): TaskState {
        emit(RunEvent.TaskStarted(now(), Redactor.text(spec.goal), model.name))
        val end = try {
            runLoopInScope(this, spec.goal, priorTurns, inbox)
        } catch (e: CancellationException) {
            publish(TaskState.Cancelled)
            emit(RunEvent.TaskEnded(now(), "cancelled"))
            throw e
        }
        publish(end)
        emit(RunEvent.TaskEnded(now(), endWord(end), (end as? TaskState.Failed)?.kind?.name))
        return end
    }

    /** The loop itself; see the class comment. */
    suspend fun loop(task: String, priorTurns: List<Turn>, inbox: RunInbox?): TaskState {
        val guards = OperationGuards()
        val executor = executorOf(loopExecutorGate(), guards)
        val stuck = StuckTracker(guards)
        val track = StepTrack()
        val history = mutableListOf<Message>()
        caller.reset(SystemPrompt.assemble(SystemPrompt.identity(), tools.sections(tools.promptEnv(knownToolNames(), flags.batchSteps))))
        Conversation.context(priorTurns)?.let { history += it }
        tools.ctx.config.skills?.let { GuideRecommender.index(it, task) }?.let { history += ctx.block(ContextKind.SkillsIndex, "guides", it) }
        history += Message(Role.User, listOf(Part.Text(userScreens?.loopAsText()?.invoke(task) ?: task)), Author.User)
        publish(TaskState.Running(0, PREPARING))

        // Fast path: a goal that opens an installed app launches it at once; a pure open is the whole run.
        if (flags.fastPath) AppFastPath.match(task, runCatching { installedApps() }.getOrDefault(emptyList()), edgePort)?.let { hit ->
            val launch = tools.index.nameOf(Verb.LaunchApp, tools.surface)
            val ran = launch?.let { executor.run(Part.ToolCall("fast_path", it, buildJsonObject { put("package", hit.packageName) }.toString()), Origin.FastPath) }
            if (hit.isPureOpen && (ran as? ActionOutcome.Ran)?.exec?.content?.get("ok") == JsonPrimitive(true)) return TaskState.Succeeded(hit.appLabel)
        }
        val replay = routes?.takeIf { flags.replay || flags.fastPath }?.let {
            RouteReplay(it, tools, replayGate(), { r -> publish(r) }, replayEmit(), clock, edgePort)
        }
        var place: Place? = replay?.run(task, history, executor, ctx, track)
        var nudged = false

        for (step in 1..maxSteps) {
            if (cancelRequested) return TaskState.Cancelled
            awaitGate()
            inbox?.drain()?.forEach { steer ->
                history += Message(Role.User, listOf(Part.Text(steer)), Author.User)
            }
            TurnPolicy.beforeStep(TurnSnapshot(step, maxSteps))?.let { history += ctx.notice(it.source, it.body) }
            val final = step == maxSteps
            if (final) history += TurnPolicy.finalTurn().let { ctx.notice(it.source, it.body) }
            val batchable = if (flags.batchSteps) tools.batchable() else emptyList()
            val offered = tools.definitions() + listOfNotNull(batchable.takeIf { it.isNotEmpty() }?.let(BatchRunner::spec))
            val specs = if (final) TurnPolicy.finalTools(offered, tools.finalReplyVerb()) else offered
            val running = TaskState.Running(step, THINKING)
            publish(running)

            val asked = now()
            // The model's text streams in chunks; an empty chunk drops a discarded reply's text.
            val said = StringBuilder()
            val routed = try {
                routedPassThrough(routedPending(this, history, specs, track, step) { text ->
                    if (text.isEmpty()) said.clear() else said.append(text)
                    publish(running.copy(narration = said.toString().takeIf { it.isNotBlank() }))
                })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return StopRules.modelFailed(e)
            }
            val reply = routed.reply
            val replied = now()
            caller.noteReply(Message(Role.Assistant, reply.parts, Author.Hana), routed.used, reply.usage)
            val calls = reply.toolCalls
            val text = reply.text.trim()

            if (calls.isEmpty()) {
                val tool = LeakedToolCall.find(text, specs.map { it.name })
                if (tool != null) {
                    emitReply(step, text, null, reply, replied - routed.askedAtMs, routed.used, replied, null)
                    return StopRules.toolCallAsText()
                }
                if (text.isEmpty()) {
                    emitReply(step, text, null, reply, replied - routed.askedAtMs, routed.used, replied, null)
                    val nudge = TurnPolicy.afterEmpty(nudged, reply.stopReason == StopReason.MaxTokens)
                    if (nudge == null || final) return StopRules.noAnswer()
                    nudged = true
                    history += ctx.notice(nudge.source, nudge.body)
                    continue
                }
                history += Message(Role.Assistant, reply.parts, Author.Hana)
                emitReply(step, text, null, reply, replied - routed.askedAtMs, routed.used, replied, null)
                val end = TaskState.Succeeded(text)
                replay?.noteResult(end, RunOutcome.Done)
                return end
            }

            // One action per step: the first call runs, the others get a skipped result.
            val first = calls.first()
            history += Message(Role.Assistant, reply.parts.filter { it !is Part.ToolCall || it === first }, Author.Hana)
            val skipped = calls.drop(1).map {
                Part.ToolResult(it.id, SKIPPED.toString(), error = true)
            }
            val args = runCatching { parseArgs(first.argsJson) }.getOrDefault(JsonObject(emptyMap()))
            val verb = tools.verb(first.name)
            publish(running.copy(narration = said.toString().takeIf { it.isNotBlank() }, tool = first.name, reason = (args["reason"] as? JsonPrimitive)?.content))
            val placeRef = Ref.ObjectRef<Place?>().also { it.element = place }
            val followUp = LoopFollowUp(
                this, first, step, running, text, first.name,
                Ref.ObjectRef<ModelReply?>().also { it.element = reply }, replied - routed.askedAtMs,
                Ref.ObjectRef<ChatModel?>().also { it.element = routed.used }, caller.lastRetryWaitMs, replied,
                args, skipped, placeRef, stuck, verb, history,
                Ref.ObjectRef(), Ref.ObjectRef(), Ref.BooleanRef(),
            )
            val batch = first.name == DO_STEPS_TOOL && batchable.isNotEmpty()
            // The call's span opens now; its ToolResult (this step and call id) closes it.
            trace?.toolStarted(step, first.name, first.id, now())
            val outcome = if (!batch) executor.run(first, Origin.Model(step), followUp) else {
                // A batch gives way to a message that reaches the inbox while it runs.
                val seen = inbox?.count
                BatchRunner(tools, guards, executor, { brick, exec, verdicts ->
                    stuck.advice(verdicts, StuckAdvice.typedText(tools.verb(brick.tool), parseArgs(brick.argsJson), exec?.content), placeRef.element?.name)
                }) { inbox != null && inbox.count != seen }
                    .run(first, step, specs.map { it.name }.toSet(), batchable, tools.legacy.loopBlockRewrite(), followUp)
            }
            when (outcome) {
                is ActionOutcome.Cancelled -> return TaskState.Cancelled
                is ActionOutcome.Refused -> {
                    track.after(verb, false, outcome.before.isNotEmpty(), null, false, place?.name)
                    guards.stop?.let { return StopRules.guard(it) }
                }
                is ActionOutcome.Ran -> {
                    val exec = outcome.exec
                    followUp.showFrames(outcome.picture, outcome.shotId, exec)
                    (exec.place ?: placeRef.element)?.let { place = it }
                    val ok = (exec.content["ok"] as? JsonPrimitive)?.content != "false"
                    track.after(verb, ok, outcome.verdicts.isNotEmpty(), exec.changed, false, place?.name)
                    // The executor records each call it runs (a batch's steps too); a batch's own call is recorded here.
                    if (batch) {
                        emit(RunEvent.ToolResult(now(), step, first.name, exec.content.toString(), exec.changed,
                            durationMs = outcome.durationMs, callId = first.id))
                    }
                    val failed = exec.outcome as? Outcome.Failure
                    val stop = guards.stop
                    val end = when {
                        failed != null -> StopRules.afterAction(failed, stop)
                        stop != null -> StopRules.guard(stop)
                        else -> null
                    }
                    if (end != null) {
                        replay?.noteResult(end, RunOutcome.NotPossible)
                        return end
                    }
                }
            }
            if (cancelRequested) return TaskState.Cancelled
        }
        return StopRules.stepLimit(maxSteps)
    }

    /** Writes one model reply to the run's events. */
    fun recordLoopReply(
        step: Int, text: String, tool: String?, reply: Ref.ObjectRef<ModelReply?>, latencyMs: Long,
        used: Ref.ObjectRef<ChatModel?>, retryWaitMs: Long, repliedAtMs: Long, args: String?,
    ) {
        val r = reply.element ?: return
        emit(
            RunEvent.ModelReply(
                now(), step, RunEvent.clip(Redactor.text(text)), tool, args,
                r.usage?.inputTokens, r.usage?.outputTokens, r.usage?.cachedInputTokens,
                latencyMs, used.element?.name, used.element?.let(caller::roleOf), retryWaitMs, repliedAtMs,
            ),
        )
        // Recorded once per reply.
        reply.element = null
    }

    private fun emitReply(
        step: Int, text: String, tool: String?, reply: ModelReply, latencyMs: Long, used: ChatModel,
        repliedAtMs: Long, args: String?,
    ) = recordLoopReply(
        step, text, tool, Ref.ObjectRef<ModelReply?>().also { it.element = reply }, latencyMs,
        Ref.ObjectRef<ChatModel?>().also { it.element = used }, caller.lastRetryWaitMs, repliedAtMs, args,
    )

    private fun endWord(end: TaskState): String = when (end) {
        is TaskState.Succeeded -> "succeeded"
        is TaskState.Failed -> "failed"
        TaskState.Cancelled -> "cancelled"
        else -> "ended"
    }

    companion object {
        const val DEFAULT_MAX_STEPS = 40
        internal const val PREPARING = "preparing"
        internal const val THINKING = "thinking"
        private val SKIPPED = buildJsonObject {
            put("ok", false)
            put("error", "one_call_per_step")
            put("message", "Only the first tool call of a reply runs; call this one again if it is still needed.")
        }
    }
}

/**
 * What the loop asks of the person: answers, confirmations and takeovers. Each publishes the
 * waiting state, suspends until the person acts, then puts the run back to [TaskState.Running].
 */
internal class UserExchange(private val loop: AgentLoop) {
    private var pendingAnswer: CompletableDeferred<String>? = null
    private var pendingDecision: CompletableDeferred<Boolean>? = null
    private var pendingBack: CompletableDeferred<HandBack>? = null

    fun answer(text: String) {
        pendingAnswer?.complete(text)
    }

    fun handBack(back: HandBack) {
        pendingBack?.complete(back)
    }

    fun decide(allow: Boolean) {
        pendingDecision?.complete(allow)
    }

    /** Asks the person to allow a risky action; the approval lets the model's next try of it through. */
    suspend fun confirm(c: Outcome.Confirm, step: Int, running: TaskState.Running): com.dradedex.agent.core.tool.ToolExecution {
        val waiting = CompletableDeferred<Boolean>().also { pendingDecision = it }
        loop.publish(TaskState.WaitingConfirmation(c.request, c.foregroundApp))
        val allowed = try { waiting.await() } finally { pendingDecision = null }
        loop.userEmit()(RunEvent.Confirmation(loop.userNow()(), if (allowed) "allowed" else "declined", c.request.action.name))
        loop.publish(running)
        return com.dradedex.agent.core.tool.ToolExecution(
            content = buildJsonObject {
                put("ok", allowed)
                put("confirmed", allowed)
                put("step", step)
                put("message", if (allowed) "The person allowed it: run the same action again now." else "The person declined: do not do it.")
            },
        )
    }

    /** Asks the person a question and returns their answer as the tool's result. */
    suspend fun input(i: Outcome.Input, running: TaskState.Running): com.dradedex.agent.core.tool.ToolExecution {
        val text = awaitAnswer(TaskState.WaitingInput(i.prompt, i.options))
        loop.publish(running)
        return com.dradedex.agent.core.tool.ToolExecution(
            content = buildJsonObject {
                put("ok", true)
                put("answer", text)
            },
        )
    }

    /** Hands the phone to the person until they hand it back. */
    suspend fun takeover(t: Outcome.Takeover, running: TaskState.Running): com.dradedex.agent.core.tool.ToolExecution? {
        loop.userEmit()(RunEvent.Takeover(loop.userNow()(), t.reason))
        val waiting = CompletableDeferred<HandBack>().also { pendingBack = it }
        loop.publish(TaskState.WaitingTakeover(t.message, t.reason, t.item, t.amount, t.address))
        val back = try { waiting.await() } finally { pendingBack = null }
        loop.publish(running)
        return com.dradedex.agent.core.tool.ToolExecution(
            content = buildJsonObject {
                put("ok", true)
                put("handedBack", back.outcome.name)
                put("userFinished", back.userFinished)
                back.durationMs?.let { put("durationMs", it) }
                back.inputCount?.let { put("inputCount", it) }
                back.stoppedAt?.let { put("stoppedAt", it) }
                back.note?.let { put("note", it) }
            },
        )
    }

    private suspend fun awaitAnswer(state: TaskState): String {
        val waiting = CompletableDeferred<String>().also { pendingAnswer = it }
        loop.publish(state)
        return try { waiting.await() } finally { pendingAnswer = null }
    }
}
