/*
 * Runs a list of phone tool calls supplied by the model, or a tree of flow nodes, as one tool
 * call, and folds their results into a single ToolExecution. For do_steps, parse checks the JSON
 * arguments and mixedSurface rejects batches that span surfaces. run then sends each step through
 * executeOneStep, which calls the ActionExecutor, records guard verdicts, applies any wait
 * condition and picks a stop reason; finish builds the combined result. runMacro and runFlow walk
 * FlowNode trees under step, time and loop budgets, reading screen snapshots to choose branches
 * and tap targets. Verdicts, advice and waitedMs build up on the instance across every run, and
 * steerWaiting is polled between steps so that a new user message can stop the rest.
 */
package com.dradedex.agent.core.agent

import com.dradedex.agent.core.action.ActionExecutor
import com.dradedex.agent.core.action.ActionOutcome
import com.dradedex.agent.core.action.FollowUp
import com.dradedex.agent.core.action.Origin
import com.dradedex.agent.core.guard.GuardVerdict
import com.dradedex.agent.core.guard.OperationGuards
import com.dradedex.agent.core.model.Part
import com.dradedex.agent.core.model.ToolSpec
import com.dradedex.agent.core.observation.Observation
import com.dradedex.agent.core.prompt.Feedback
import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.record.Redactor
import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.core.replay.FlowNode
import com.dradedex.agent.core.replay.MacroPredicate
import com.dradedex.agent.core.replay.ShadowMacroDef
import com.dradedex.agent.core.tool.ToolDispatcher
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Until
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.fail
import com.dradedex.agent.core.uistate.ScreenSnapshot
import com.dradedex.agent.core.uistate.interfaces
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

/**
 * noteVerdicts is handed each step's guard verdicts, and any non-null string it returns becomes
 * the advice field of later results; steerWaiting reports whether a new user message is waiting.
 */
class BatchRunner(
    private val tools: ToolDispatcher,
    private val guards: OperationGuards,
    private val executor: ActionExecutor,
    private val noteVerdicts: (BatchStep, ToolExecution?, List<GuardVerdict>) -> String? = { _, _, _ -> null },
    private val steerWaiting: () -> Boolean = { false },
) {
    // Every guard verdict noted by any step, the verdicts from before a step and those from after
    // it, in call order; nothing here clears it, so it grows across runs on one instance.
    private val verdictList = mutableListOf<GuardVerdict>()
    // The latest non-null string returned by noteVerdicts. A later note overwrites an earlier one,
    // and both result builders copy it into "advice".
    private var advice: String? = null
    // Sum of each step's exec.waitMs plus the time spent in its wait condition, kept across runs.
    var waitedMs = 0L
        private set

    // A read-only view of the live verdict list, not a snapshot of it.
    val verdicts: List<GuardVerdict> get() = verdictList

    // Runs the steps in order until the first one that does not end cleanly. Sub-call ids use
    // 1-based numbers, so callId "c7" gives "c7.1", "c7.2" and so on.
    suspend fun run(
        steps: List<BatchStep>,
        callId: String,
        step: Int = 0,
    ): ToolExecution {
        val done = mutableListOf<JsonElement>()
        val seen = mutableListOf<Observation>()
        var last: ToolExecution? = null
        var stop: Stop? = null
        for ((i, brick) in steps.withIndex()) {
            val number = i + 1
            // Steering is checked only before the second and later steps, so the first step always
            // runs; once a message waits, this step and all later ones are recorded as skipped.
            if (i > 0 && steerWaiting()) {
                stop = skipAll(steps, i)
                break
            }
            // With three steps, i = 0 and 1 give true and i = 2 gives false, so only the last step
            // may leave a chooser or dialog open without stopping the batch.
            val hasMore = i < steps.lastIndex
            // Every step but the first settles the screen first, and dialogs always stop a batch
            // here because dialog continuation is off.
            when (val outcome = executeOneStep(brick, i, hasMore, "$callId.$number", step, seen, settleBefore = i > 0, allowDialogContinuation = false)) {
                is StepOutcome.Stopped -> { outcome.exec?.let { last = it }; stop = if (outcome.stop.reason == "skipped_for_new_message") skipAll(steps, i) else outcome.stop; break }
                is StepOutcome.Done -> {
                    // The latest execution is kept so that finish can copy its screen, images and
                    // place.
                    last = outcome.exec
                    // Only the last step can come back cut short, because cutShortBySteer needs
                    // hasMore to be false; it counts as run but is reported as a stop so the model
                    // sees the message.
                    if (outcome.cutShortBySteer) {
                        stop = Stop(i, "skipped_for_new_message", JsonObject(outcome.entry + ("executed" to JsonPrimitive(true))), executed = true)
                        break
                    }
                    done += outcome.entry
                    // A guard stop raised by this step halts the batch before the next one, which
                    // is reported as not run; if the last step raises it, nothing is left to skip
                    // and the batch ends ok.
                    if (guards.stop != null && i < steps.size - 1) {
                        stop = Stop(i + 1, "guard_stopped", entry(steps[i + 1].tool) { put("ok", false); put("error", "guard_stopped"); put("executed", false) }, executed = false); break
                    }
                }
            }
        }
        return finish(steps, done, stop, last, callId, step, seen)
    }

    /**
     * Runs the model's do_steps [call] at [step]: steps that [parse] refuses or that span surfaces
     * run none. The result reaches the model through [followUp], each step's verdicts in its entry.
     */
    suspend fun run(call: Part.ToolCall, step: Int, available: Set<String>, batchable: List<String>, rewrite: (String) -> String, followUp: FollowUp): ActionOutcome {
        // Start time for the duration reported in the outcome.
        val started = executor.recorder.now()
        // parse returns either the steps with a null error or a null list with an error, so
        // steps!! below runs only when parse succeeded.
        val (steps, error) = parse(call.argsJson, available, batchable, rewrite)
        val wrong = error ?: mixedSurface(steps!!, tools.batchSurfaceOf())
        // Bad arguments yield a failed execution and no step is sent to the executor.
        val exec = if (wrong != null) fail("invalid_arguments", wrong) else run(steps!!, call.id, step)
        val shown = followUp.present(exec, emptyList())
        // The verdicts property holds every verdict this runner has noted, not only those from
        // this call.
        return ActionOutcome.Ran(shown.execution, emptyList(), verdicts, shown.content, executor.recorder.now() - started)
    }

    // Fills the macro's parameters into a flow plan and runs it with the plan's own limits.
    suspend fun runMacro(
        macro: ShadowMacroDef,
        params: Map<String, String> = emptyMap(),
        callId: String,
        step: Int = 0,
    ): ToolExecution {
        // instantiate signals bad parameters with IllegalArgumentException; the result then names
        // the macro and nothing runs.
        val plan = try {
            macro.instantiate(params)
        } catch (error: IllegalArgumentException) {
            return ToolExecution(JsonObject(mapOf(
                "ok" to JsonPrimitive(false),
                "error" to JsonPrimitive("invalid_macro_params"),
                "message" to JsonPrimitive(error.message ?: "invalid macro parameters"),
                "macro" to JsonPrimitive(macro.name),
            )))
        }
        return runFlow(plan.flow, callId, step, plan.maxTotalSteps, plan.maxDurationMs, macroName = plan.macroName)
    }

    // Walks the nodes depth first and stops at the first problem, which is held in stop; the
    // result lists the finished step entries followed by the stop entry.
    suspend fun runFlow(
        nodes: List<FlowNode>,
        callId: String,
        step: Int = 0,
        maxTotalSteps: Int = MAX_FLOW_STEPS,
        maxDurationMs: Long = MAX_FLOW_TIMEOUT_MS,
        macroName: String? = null,
    ): ToolExecution {
        // Budgets are clamped: 50 steps becomes 30 and 0 becomes 1; 100 ms becomes 500 and 60_000
        // ms becomes 30_000.
        val totalSteps = maxTotalSteps.coerceIn(1, MAX_FLOW_STEPS)
        val duration = maxDurationMs.coerceIn(500L, MAX_FLOW_TIMEOUT_MS)
        val startedAt = executor.recorder.now()
        val done = mutableListOf<JsonElement>()
        val seen = mutableListOf<Observation>()
        var last: ToolExecution? = null
        var stop: Stop? = null
        // completed counts executed tool steps; branches counts evaluated If nodes; loopIterations
        // counts loop bodies started; stepCounter numbers both sub-call ids and snapshot reads, so
        // each gets its own number.
        var completed = 0
        var branches = 0
        var loopIterations = 0
        var stepCounter = 0
        // Checked before each tool runs: the step limit first, then elapsed time, then steering,
        // which counts only once a step has run. With totalSteps 3 and completed 3, a fourth step
        // stops as flow_step_limit_exceeded.
        fun remainingBudgetStop(tool: String): Stop? = when {
            completed >= totalSteps -> Stop(completed, "flow_step_limit_exceeded", entry(tool) { put("ok", false); put("error", "flow_step_limit_exceeded"); put("executed", false) }, executed = false)
            executor.recorder.now() - startedAt >= duration -> Stop(completed, "flow_timeout_exceeded", entry(tool) { put("ok", false); put("error", "flow_timeout_exceeded"); put("executed", false) }, executed = false)
            completed > 0 && steerWaiting() -> Stop(completed, "skipped_for_new_message", entry(tool) { put("ok", false); put("error", "skipped_for_new_message"); put("executed", false) }, executed = false)
            else -> null
        }
        // Falls back to a fresh registered read only when no screen is cached.
        suspend fun peekScreen(): ScreenSnapshot? = tools.interfaces.peek() ?: readRegisteredSnapshot(++stepCounter)
        // Returns false after setting stop when the flow must end, and true when the next node may
        // run.
        suspend fun execBatchStep(brick: BatchStep, hasMore: Boolean, allowDialogContinuation: Boolean): Boolean {
            remainingBudgetStop(brick.tool)?.let { stop = it; return false }
            // The completed count serves as the step index, so the screen settles before every
            // executed step but the first.
            val number = completed
            // Ids come from stepCounter, which snapshot reads also advance: a TapMatching read
            // numbered 1 makes its tap "callId.2".
            val subCallId = "$callId.${++stepCounter}"
            val stepHasMore = hasMore
            when (val outcome = executeOneStep(brick, number, stepHasMore, subCallId, step, seen, settleBefore = number > 0, allowDialogContinuation = allowDialogContinuation)) {
                is StepOutcome.Stopped -> { outcome.exec?.let { last = it }; stop = outcome.stop; return false }
                is StepOutcome.Done -> {
                    last = outcome.exec
                    // completed and done are updated before the checks below, so a step whose wait
                    // was cut short, or that raised a guard stop, still counts as completed.
                    completed++
                    done += outcome.entry
                    if (outcome.cutShortBySteer) {
                        stop = Stop(completed, "skipped_for_new_message", JsonObject(outcome.entry + ("executed" to JsonPrimitive(true))), executed = true)
                        return false
                    }
                    // The guard stop applies only when more may follow; inside loop bodies hasMore
                    // is always true.
                    if (guards.stop != null && stepHasMore) {
                        stop = Stop(completed, "guard_stopped", entry(brick.tool) { put("ok", false); put("error", "guard_stopped"); put("executed", false) }, executed = false)
                        return false
                    }
                }
            }
            return true
        }
        // Returns false as soon as stop is set. nested is true inside loop bodies, where every
        // step counts as having more to come and dialogs may stay open.
        suspend fun runNodes(nodes: List<FlowNode>, nested: Boolean): Boolean {
            for ((index, node) in nodes.withIndex()) {
                if (stop != null) return false
                // At the top level, the last of three nodes gets false; inside a loop every node
                // gets true, since the body may run again.
                val hasMore = nested || index < nodes.lastIndex
                when (node) {
                    is FlowNode.Step -> {
                        // A wait condition is attached only when the node sets at least one
                        // expectation or waitStable; otherwise the step runs without waiting.
                        val until = if (node.expectText == null && node.expectGone == null && node.expectApp == null && !node.waitStable) {
                            null
                        } else {
                            Until(node.expectText, node.expectGone, node.expectApp, node.waitStable, node.timeoutMs)
                        }
                        if (!execBatchStep(BatchStep(node.tool, node.argsJson, until), hasMore, nested)) return false
                    }
                    is FlowNode.TapMatching -> {
                        // The budget is checked here too because this node reads the screen before
                        // execBatchStep would check it.
                        remainingBudgetStop("phone_tap")?.let { stop = it; return false }
                        // The fresh read gets its own number; the cached screen from peekScreen is
                        // used only when that read returns null.
                        stepCounter++
                        val snapshot = readRegisteredSnapshot(stepCounter) ?: peekScreen() ?: run {
                            stop = Stop(completed, "screen_unreadable", entry("phone_tap") { put("ok", false); put("error", "screen_unreadable"); put("executed", false) }, executed = false)
                            return false
                        }
                        // The element is chosen from the snapshot by the node's texts and resource
                        // id hints.
                        val target = MacroPredicate.findMatchingElement(snapshot, node.texts, node.resourceIdHints)
                        val action = when {
                            // The tap targets the element ref together with the snapshot id it
                            // came from, so the ref is resolved against that snapshot.
                            target != null -> BatchStep("phone_tap", buildJsonObject { put("ref", target.ref); put("snapshotId", snapshot.snapshotId) }.toString())
                            // With fallbackBack set, a missing match presses back instead of
                            // ending the flow.
                            node.fallbackBack -> BatchStep("phone_back", "{}")
                            else -> {
                                stop = Stop(completed, "matching_element_not_found", entry("phone_tap") { put("ok", false); put("error", "matching_element_not_found"); put("executed", false) }, executed = false)
                                return false
                            }
                        }
                        // Dialog continuation is on here, so a dialog opened by this tap or back
                        // press does not stop the flow.
                        if (!execBatchStep(action, hasMore, allowDialogContinuation = true)) return false
                    }
                    is FlowNode.If -> {
                        // Conditions prefer the cached screen and read a fresh one only when none
                        // is cached.
                        val snapshot = peekScreen() ?: run {
                            stop = Stop(completed, "screen_unreadable", entry("if") { put("ok", false); put("error", "screen_unreadable"); put("executed", false) }, executed = false)
                            return false
                        }
                        // branches counts every evaluated If, whichever branch is taken; the
                        // branch inherits the current nested flag.
                        branches++
                        val branch = if (node.condition.evaluate(snapshot)) node.thenBranch else node.elseBranch
                        if (!runNodes(branch, nested)) return false
                    }
                    is FlowNode.RepeatUntil -> {
                        // The loop's own limits are clamped: 50 iterations becomes 20 and 0
                        // becomes 1; the timeout is kept between 500 and 30_000 ms.
                        val maxIterations = node.maxIterations.coerceIn(1, 20)
                        val timeout = node.timeoutMs.coerceIn(500L, MAX_FLOW_TIMEOUT_MS)
                        val iterationStartedAt = executor.recorder.now()
                        var iteration = 0
                        var ok = false
                        while (iteration < maxIterations) {
                            // Two clocks apply: the whole flow's duration and this loop's own
                            // timeout, whichever runs out first.
                            if (executor.recorder.now() - startedAt >= duration || executor.recorder.now() - iterationStartedAt >= timeout) {
                                stop = Stop(completed, "flow_timeout_exceeded", entry("repeat_until") { put("ok", false); put("error", "flow_timeout_exceeded"); put("executed", false) }, executed = false)
                                return false
                            }
                            // The step budget is checked before each pass, before the screen read,
                            // and not only when a body step runs.
                            if (completed >= totalSteps) {
                                stop = Stop(completed, "flow_step_limit_exceeded", entry("repeat_until") { put("ok", false); put("error", "flow_step_limit_exceeded"); put("executed", false) }, executed = false)
                                return false
                            }
                            val snapshot = peekScreen() ?: run {
                                stop = Stop(completed, "screen_unreadable", entry("repeat_until") { put("ok", false); put("error", "screen_unreadable"); put("executed", false) }, executed = false)
                                return false
                            }
                            // The stop condition is tested before each body run, so a condition
                            // that already holds runs the body zero times.
                            if (node.stopCondition.evaluate(snapshot)) {
                                ok = true
                                break
                            }
                            loopIterations++
                            if (!runNodes(node.body, nested = true)) return false
                            iteration++
                        }
                        // After the last allowed pass the screen is checked once more, so a body
                        // that met the condition on its final run still succeeds. With
                        // maxIterations 3 there are four checks in all.
                        if (!ok) ok = peekScreen()?.let(node.stopCondition::evaluate) ?: false
                        if (!ok) {
                            stop = Stop(completed, "flow_loop_limit_exceeded", entry("repeat_until") { put("ok", false); put("error", "flow_loop_limit_exceeded"); put("executed", false) }, executed = false)
                            return false
                        }
                    }
                }
            }
            return true
        }
        // The Boolean result is not needed here; stop carries the outcome.
        runNodes(nodes, nested = false)
        // The total is at least 1, so an empty flow records 0 of 1.
        executor.recorder.event(RunEvent.Batch(executor.recorder.now(), completed, completed.coerceAtLeast(1), stop != null, stop?.reason))
        val screen = last?.content?.get("screen")
        return ToolExecution(JsonObject(buildMap<String, JsonElement> {
            put("ok", JsonPrimitive(stop == null))
            macroName?.let { put("macro", JsonPrimitive(it)) }
            put("completed", JsonPrimitive(completed))
            put("branchesTaken", JsonPrimitive(branches))
            put("loopIterations", JsonPrimitive(loopIterations))
            put("steps", JsonArray(done + listOfNotNull(stop?.entry)))
            stop?.let {
                // A confirmation stop keeps its own error code; any other stop reports
                // flow_stopped with the reason beside it.
                put("error", JsonPrimitive(if (it.reason == "confirmation_required") "confirmation_required" else "flow_stopped"))
                put("reason", JsonPrimitive(it.reason))
                put("recoverable", JsonPrimitive(true))
            }
            advice?.let { put("advice", JsonPrimitive(it)) }
            screen?.let { put("screen", it) }
        }), changed = last?.changed, image = if (!executor.recorder.savesScreens) last?.frame ?: last?.image else null,
            images = last?.images.orEmpty(), screenElements = last?.screenElements, imageIds = last?.imageIds.orEmpty(),
            observations = seen, place = last?.place)
    }

    // Runs the list-elements read tool for the current surface and resolves the snapshot named in
    // its result. It returns null when no such tool exists, the result has no snapshotId, or the
    // read throws.
    private suspend fun readRegisteredSnapshot(seqNum: Int): ScreenSnapshot? {
        return try {
            val toolName = tools.index.nameOf(Verb.ListElements, tools.surface) ?: return null
            val result = tools.executeRead(Part.ToolCall("flow-read-$seqNum", toolName, "{}"), 0)
            val snapshotId = (result.content["snapshotId"] as? JsonPrimitive)?.contentOrNull ?: return null
            tools.interfaces.snapshotFor(tools.declared(toolName), JsonObject(mapOf("snapshotId" to JsonPrimitive(snapshotId))))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        }
    }

    // Builds not-run entries for the steps from at to the end: with 5 steps and at = 2, entries
    // for steps 3, 4 and 5. The first becomes the stop's entry and the rest follow it. at must be
    // a valid index, since first() throws on an empty list.
    private fun skipAll(steps: List<BatchStep>, at: Int): Stop {
        val skipped = steps.drop(at)
        val entries = skipped.map { brick -> entry(brick.tool) { put("ok", false); put("error", "skipped_for_new_message"); put("executed", false) } }
        return Stop(at, "skipped_for_new_message", entries.first(), executed = false, rest = entries.drop(1))
    }

    // Runs one tool call through the executor and records its verdicts. If the step ran, it
    // applies the step's wait condition and returns either Done with its entry or Stopped with the
    // reason.
    private suspend fun executeOneStep(
        brick: BatchStep,
        index: Int,
        hasMore: Boolean,
        callId: String,
        step: Int,
        seen: MutableList<Observation>,
        settleBefore: Boolean,
        allowDialogContinuation: Boolean,
    ): StepOutcome {
        // Callers ask for settling on every step except the first.
        if (settleBefore) tools.settle(35L)
        val call = Part.ToolCall(callId, brick.tool, brick.argsJson)
        val outcome = executor.run(call, Origin.Batch(step))
        val before = outcome.before
        // The verdicts from before the step are noted before the outcome is examined, so refused
        // and cancelled steps still report them.
        note(brick, null, before)
        val ran = when (outcome) {
            is ActionOutcome.Cancelled -> return StepOutcome.Stopped(executeOneStepNotRun(index, brick, before, "cancelled"))
            is ActionOutcome.Refused -> {
                val hit = outcome.hit
                // A refusal's message is carried only for app-access denials; other refusals
                // report just their code.
                val message = (outcome.content["message"] as? JsonPrimitive)?.contentOrNull?.takeIf { appAccessDenied(outcome.code) }
                // When the refusal has a hit, its action and matched text go into extra, which
                // finish copies into the top-level result for confirmation stops.
                val stop = if (hit == null) executeOneStepNotRun(index, brick, before, outcome.code, message = message) else
                    executeOneStepNotRun(index, brick, before, outcome.code, buildJsonObject { put("action", hit.action.name); put("matched", hit.matched) }, message)
                return StepOutcome.Stopped(stop)
            }
            is ActionOutcome.Ran -> outcome
        }
        val exec = ran.exec
        val content = exec.content
        // A tool that itself reports a new message becomes a not-run stop; its wait time still
        // counts, but its observations are not kept.
        if (content["error"] == JsonPrimitive("skipped_for_new_message")) {
            waitedMs += exec.waitMs
            return StepOutcome.Stopped(executeOneStepNotRun(index, brick, before, "skipped_for_new_message"), exec)
        }
        seen += exec.observations
        waitedMs += exec.waitMs
        val after = ran.after
        note(brick, exec, after)
        // The entry reports both sets of verdicts, those from before the step and those from after
        // it.
        val verdicts = before + after
        val screen = content["screen"] as? JsonObject
        // The first matching case wins: a failed result that also switched apps reports its own
        // error, not app_switched. Choosers and dialogs stop only when more steps follow.
        var stopReason: String? = when {
            content["ok"] != JsonPrimitive(true) -> (content["error"] as? JsonPrimitive)?.contentOrNull ?: "failed"
            content["verification"] == JsonPrimitive("mismatch") -> "action_not_applied"
            content["app_switched"] != null -> "app_switched"
            content["chooser"] != null && hasMore -> "chooser_opened"
            screen?.get("dialog") != null && hasMore && !allowDialogContinuation -> "dialog_opened"
            content["opened"] != null -> "opened_elsewhere"
            content["limitReached"] != null -> "limit_reached"
            else -> null
        }
        // A screen that cannot be read well needs a look before the next step runs.
        val expectScreen = hasMore && screen != null && (
            screen["imageReason"] != null || screen["protected"] == JsonPrimitive(true) ||
                screen["readable"] == JsonPrimitive(false) ||
                (!allowDialogContinuation && screen["note"] != null)
            )
        // No wait runs when the step already has a stop reason, nor when the screen needs a look
        // and the condition has no text to wait for.
        val until = brick.until?.takeIf { stopReason == null && (!expectScreen || it.appears != null) }
        // The wait gets the recorder's clock and the steer check, so a new message can end it
        // early.
        val waited = until?.let { tools.waitUntil(it, executor.recorder::now, steerWaiting) }
        waited?.let { waitedMs += it.waitedMs }
        // A wait counts as unmet only when it actually ran and its condition did not hold.
        val unmet = stopReason == null && waited != null && !waited.met
        if (stopReason == null) {
            // A timeout becomes expectation_unmet and any other stop cause is passed on as is; a
            // flagged screen with no met wait becomes screen_needs_review.
            stopReason = when {
                unmet && waited?.stopped == "timeout" -> "expectation_unmet"
                // A wait cut short by a new message does not fail the step.
                unmet && waited?.stopped == "new_message" -> null
                unmet -> waited?.stopped
                expectScreen && (waited == null || !waited.met) -> "screen_needs_review"
                else -> null
            }
        }
        // The step's report: the tool name, ok, and whatever effect, wait and guard details apply.
        val entry = entry(brick.tool) {
            put("ok", stopReason == null)
            exec.changed?.let { put("changed", it) }
            effectKind(content)?.let { put("effect", it) }
            (content["verification"] as? JsonPrimitive)?.let { put("verification", it) }
            stopReason?.let { put("error", it) }
            // When the wait was unmet, the step's expectation fields are echoed back so the model
            // can see what was awaited.
            if (unmet) brick.until?.let { until ->
                until.untilFields().forEach { (key, value) -> put(key, value) }
            }
            waited?.let { put("wait", buildJsonObject {
                put("met", it.met)
                it.stopped?.let { reason -> put("stopped", reason) }
                put("waited_ms", it.waitedMs)
            }) }
            (content["app_switched"] as? JsonPrimitive)?.let { put("app_switched", it) }
            (content["opened"] as? JsonObject)?.let { opened ->
                put("opened", opened)
                (content["hint"] as? JsonPrimitive)?.let { put("hint", it) }
            }
            (content["chooser"] as? JsonObject)?.let { put("chooser", it) }
            (content["limitReached"] as? JsonPrimitive)?.let { limitReached ->
                put("limitReached", limitReached)
                (content["hint"] as? JsonPrimitive)?.let { put("hint", it) }
            }
            // Guard verdicts appear only when there are any.
            if (verdicts.isNotEmpty()) put("guard", JsonArray(verdicts.map { it.toJson() }))
        }
        // Reaching this point means the tool ran, so the stop is marked as executed.
        if (stopReason != null) return StepOutcome.Stopped(
            Stop(index, stopReason, JsonObject(entry + ("executed" to JsonPrimitive(true))), executed = true),
            exec,
        )
        // Only the last step reports being cut short; for earlier steps the caller's next steering
        // check skips the remaining steps instead.
        return StepOutcome.Done(entry, exec, cutShortBySteer = waited?.stopped == "new_message" && !hasMore)
    }

    // Builds the stop for a step that never ran; only the verdicts from before the step can exist
    // at that point.
    private fun executeOneStepNotRun(
        i: Int, brick: BatchStep, before: List<GuardVerdict>, code: String,
        extra: JsonObject = JsonObject(emptyMap()), message: String? = null,
    ): Stop = Stop(i, code, entry(brick.tool) {
        put("ok", false)
        put("error", code)
        put("executed", false)
        message?.let { put("message", it) }
        if (before.isNotEmpty()) put("guard", JsonArray(before.map { it.toJson() }))
    }, executed = false, extra = extra)

    // Records the batch event and builds the combined result for run.
    private fun finish(
        steps: List<BatchStep>,
        done: List<JsonElement>,
        stop: Stop?,
        last: ToolExecution?,
        callId: String,
        step: Int,
        seen: List<Observation>,
    ): ToolExecution {
        // Progress is the stop index when stopped and the full step count otherwise: a stop at
        // index 2 of 5 records 2 of 5.
        executor.recorder.event(RunEvent.Batch(executor.recorder.now(), stop?.index ?: steps.size, steps.size, stop != null, stop?.reason))
        val screen = last?.content?.get("screen")
        return ToolExecution(JsonObject(buildMap<String, JsonElement> {
            put("ok", JsonPrimitive(stop == null))
            stop?.let {
                val reason = it.reason
                // Confirmation stops copy extra into the result and word the message according to
                // whether the executor supports confirmations.
                if (reason == "confirmation_required") {
                    put("error", JsonPrimitive("confirmation_required"))
                    it.extra.forEach { (key, value) -> put(key, value) }
                    // matched is set only for refusals that carried a hit; its content is quoted
                    // in the message.
                    val matched = it.extra["matched"]?.let { value -> (value as JsonPrimitive).content }
                    put("message", JsonPrimitive(
                        "Step ${it.index + 1} of ${steps.size} spends money ($matched). It was not run, " +
                            "and the steps after it were not run either. Payment steps never go in " +
                            "do_steps: " + if (executor.confirms) "follow the step's message " +
                            "(request_confirmation, or hand_to_user for a payment), then do that " +
                            "step on its own as a single tool call."
                            else "do it on its own as a single tool call, not as part of a batch.",
                    ))
                    // Confirmation and steering stops are marked as not counting as failures.
                    put("counts_as_failure", JsonPrimitive(false))
                } else if (reason == "skipped_for_new_message") {
                    put("error", JsonPrimitive("batch_stopped"))
                    put("reason", JsonPrimitive("skipped_for_new_message"))
                    put("message", JsonPrimitive(
                        (if (it.executed) "Step ${it.index + 1} of ${steps.size} was run, but waiting for its condition was cut short"
                        else "Steps ${it.index + 1}-${steps.size} of ${steps.size} were skipped") +
                            " to handle a new message from the user. Read the message first, then decide " +
                            "what to do next.",
                    ))
                    put("counts_as_failure", JsonPrimitive(false))
                } else {
                    put("error", JsonPrimitive("batch_stopped"))
                    put("reason", JsonPrimitive(it.reason))
                    val step = "Step ${it.index + 1} of ${steps.size}"
                    if (appAccessDenied(it.reason)) {
                        // The refusal's own message is passed on when it has one.
                        val base = (it.entry["message"] as? JsonPrimitive)?.contentOrNull
                            ?: "$step was not run (${it.reason})."
                        put("message", JsonPrimitive("$base The remaining steps in this batch were not run."))
                        // App-access denials are marked as not retryable, unlike the other stops.
                        put("retryable", JsonPrimitive(false))
                    } else put("message", JsonPrimitive(
                        "$step ${if (it.executed) "was run but did not pass its check (" else "was not run ("}" +
                            "${it.reason})" + "; the steps after it were not run. " +
                            "Check the screen, then continue one step at a time or with a new batch.",
                    ))
                }
            }
            advice?.let { put("advice", JsonPrimitive(it)) }
            // completed is the count of steps before the stop: a stop at index 2 reports 2.
            put("completed", JsonPrimitive(stop?.index ?: steps.size))
            put("total", JsonPrimitive(steps.size))
            // The steps array lists the finished entries, then the stop's entry, then any skipped
            // entries after it.
            put("steps", JsonArray(done + listOfNotNull(stop?.entry) + stop?.rest.orEmpty()))
            screen?.let { put("screen", it) }
            // Every stopped batch is marked recoverable.
            if (stop != null) put("recoverable", JsonPrimitive(true))
        }), changed = last?.changed, image = if (!executor.recorder.savesScreens) last?.frame ?: last?.image else null,
            images = last?.images.orEmpty(), screenElements = last?.screenElements, imageIds = last?.imageIds.orEmpty(),
            observations = seen, place = last?.place)
    }

    // Called for each step with the verdicts from before it and null exec, then, if it ran, with
    // the verdicts from after it; a non-null reply replaces advice.
    private fun note(brick: BatchStep, exec: ToolExecution?, verdicts: List<GuardVerdict>) {
        verdictList += verdicts
        noteVerdicts(brick, exec, verdicts)?.let { advice = it }
    }

    // Every step entry begins with its tool name; the builder adds the rest.
    private fun entry(tool: String, b: JsonObjectBuilder.() -> Unit): JsonObject = buildJsonObject {
        put("tool", tool)
        b()
    }

    // index is the step's 0-based position in run, or the completed count in runFlow. rest holds
    // further skipped entries, and extra holds fields copied into the result for confirmation
    // stops.
    private class Stop(val index: Int, val reason: String, val entry: JsonObject, val executed: Boolean, val extra: JsonObject = JsonObject(emptyMap()), val rest: List<JsonElement> = emptyList())

    // A step either finished (Done) or ended the batch (Stopped); Stopped carries the execution
    // when the tool did run.
    private sealed interface StepOutcome {
        data class Done(val entry: JsonObject, val exec: ToolExecution, val cutShortBySteer: Boolean = false) : StepOutcome
        data class Stopped(val stop: Stop, val exec: ToolExecution? = null) : StepOutcome
    }

    companion object {
        /**
         * Upper bounds that runFlow clamps its step budget and duration to.
         */
        const val MAX_FLOW_STEPS = 30
        const val MAX_FLOW_TIMEOUT_MS = 30_000L

        // Reason given to steps that were skipped so a new user message can be handled.
        const val NEW_MESSAGE = "skipped_for_new_message"

        /**
         * Checks do_steps arguments and returns either all steps or the first error message, never
         * part of the list.
         */
        fun parse(argsJson: String, available: Set<String>, batchable: List<String>, rewrite: (String) -> String = { it }): Pair<List<BatchStep>?, String?> {
            // Blank arguments read as an empty object, which then fails the check that steps is
            // required.
            val root = try { Json.parseToJsonElement(argsJson.ifBlank { "{}" }) as? JsonObject } catch (_: SerializationException) { null }
                ?: return null to "arguments: must be a JSON object"
            // Only steps and reason are accepted at the top level.
            root.keys.firstOrNull { it !in setOf("steps", "reason") }?.let { return null to "$it: unknown argument for do_steps" }

            val rawSteps = root["steps"] as? JsonArray ?: return null to "steps: required, an array of 1-20 steps"
            // A batch must hold 1 to 20 steps; an empty array or 21 steps is rejected.
            if (rawSteps.isEmpty() || rawSteps.size > 20) return null to "steps: must have 1-20 items"
            val steps = rawSteps.mapIndexed { i, element ->
                val number = i + 1
                val obj = element as? JsonObject ?: return null to "steps[$number]: must be an object with tool, args and optional expect"
                // These note fields are allowed on a step and then dropped.
                val commentKeys = setOf("reason", "comment", "description", "thought")
                obj.keys.firstOrNull { it !in STEP_FIELDS && it !in commentKeys }?.let { key ->
                    return null to "steps[$number].$key: unknown field"
                }
                // The tool must be a JSON string; a number or boolean counts as missing.
                val requestedName = (obj["tool"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null to "steps[$number].tool: required"
                // Aliases map onto the batchable tool names; former names become current ones.
                val name = rewrite(when (requestedName) {
                    "phone_wait", "phone_sleep", "sleep" -> "wait"
                    "phone_enter", "enter" -> "phone_press_key"
                    else -> requestedName
                })
                // A tool must be both batchable and available; the error lists the names that are
                // both.
                if (name !in batchable || name !in available) return null to "steps[$number].tool: $name cannot be batched; only ${batchable.filter { it in available }.joinToString()}"
                // A missing args becomes an empty object.
                val args = obj["args"] ?: JsonObject(emptyMap())
                if (args !is JsonObject) return null to "steps[$number].args: must be an object"
                var expectValue: String? = null
                val compatibleArgs = when (name) {
                    "wait" -> {
                        // Seconds come from seconds, else timeoutMs / 1000, else timeout, else
                        // 1.5: timeoutMs 2500 gives 2.5.
                        val seconds = (args["seconds"] as? JsonPrimitive)?.content?.toDoubleOrNull()
                            ?: ((args["timeoutMs"] as? JsonPrimitive)?.content?.toDoubleOrNull()?.div(1_000.0))
                            ?: (args["timeout"] as? JsonPrimitive)?.content?.toDoubleOrNull()
                            ?: 1.5
                        // A wait with condition "appear" or a value turns that value into an
                        // implied expect for the step.
                        if ((args["condition"] as? JsonPrimitive)?.content == "appear" || args["value"] != null) {
                            expectValue = (args["value"] as? JsonPrimitive)?.contentOrNull
                        }
                        // Wait arguments are rebuilt with only seconds and any reason.
                        buildJsonObject {
                            put("seconds", seconds)
                            args["reason"]?.let { put("reason", it) }
                        }
                    }
                    "phone_press_key" -> if ("key" in args) args else JsonObject(args + ("key" to JsonPrimitive("KEYCODE_ENTER")))
                    else -> args
                }
                // The three expectation fields are read in this fixed order; expect falls back to
                // the value taken from a wait step.
                val fields = LinkedHashMap<String, String?>()
                for (field in listOf("expect", "expect_gone", "expect_app")) {
                    val raw = obj[field]
                    val expectation = when (raw) {
                        null -> if (field == "expect") expectValue else null
                        is JsonPrimitive -> (if (raw.isString) raw.content else null)?.takeIf { it.isNotBlank() } ?: return null to "steps[$number].$field: must be a non-blank string"
                        else -> return null to "steps[$number].$field: must be a string"
                    }
                    // Each expectation may be at most 200 characters.
                    if ((expectation?.length ?: 0) > 200) return null to "steps[$number].$field: must be at most 200 characters"
                    fields[field] = expectation
                }
                // wait_stable must be a JSON boolean: the string "true" is an error, and a missing
                // field means false.
                val stable = (obj["wait_stable"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
                    ?: if (obj["wait_stable"] == null) false else return null to "steps[$number].wait_stable: must be true or false"
                // timeout_s must be a JSON number from 1 to 20; 0.5, 25 or a quoted number is an
                // error.
                val timeoutSeconds = (obj["timeout_s"] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
                    ?.takeIf { it in 1.0..20.0 } ?: if (obj["timeout_s"] == null) null else {
                    return null to "steps[$number].timeout_s: must be a number of seconds, 1-20"
                }
                // A timeout with nothing to wait for is an error rather than being ignored.
                if (timeoutSeconds != null && fields.values.all { it == null } && !stable) return null to "steps[$number].timeout_s: only goes with expect, expect_gone, expect_app or wait_stable"
                // The wait is built only when there is something to wait for; timeout_s 2.5 gives
                // 2500 ms, and the default is 8000 ms.
                val until = if (fields.values.all { it == null } && !stable) null else Until(
                    fields["expect"], fields["expect_gone"], fields["expect_app"],
                    stable, timeoutSeconds?.times(1_000)?.toLong() ?: 8_000L,
                )
                // Arguments are kept as JSON text for the tool call.
                BatchStep(name, compatibleArgs.toString(), until)
            }
            return steps to null
        }

        /**
         * Maps a condition back to the do_steps field names; 8000 ms is shown as timeout_s 8.0.
         */
        private fun Until.untilFields(): JsonObject = buildJsonObject {
            appears?.let { put("expect", it) }
            gone?.let { put("expect_gone", it) }
            place?.let { put("expect_app", it) }
            if (stable) put("wait_stable", true)
            put("timeout_s", timeoutMs / 1_000.0)
        }

        /**
         * Tools whose surface is unknown are ignored; two or more distinct surfaces produce the
         * formatted error.
         */
        fun mixedSurface(steps: List<BatchStep>, surfaceOf: (String) -> String?): String? {
            val surfaces = steps.mapNotNull { step -> surfaceOf(step.tool) }.distinct()
            if (surfaces.size < 2) return null
            return Feedback.format("batch.mixed_surface", "surfaces" to surfaces.joinToString(", "))
        }

        /**
         * Masks each step's text argument and then passes the JSON through Redactor; text that is
         * not a JSON object with a steps array goes to Redactor as it stands.
         */
        fun redactArgs(argsJson: String): String {
            val root = try { Json.parseToJsonElement(argsJson) as? JsonObject } catch (_: SerializationException) { null }
                ?: return Redactor.text(argsJson)
            val steps = root["steps"] as? JsonArray ?: return Redactor.text(argsJson)
            val redacted = JsonArray(steps.map { element ->
                val step = element as? JsonObject ?: return@map element
                val args = step["args"] as? JsonObject
                // Only a "text" key inside args is replaced with "***"; steps without one are kept
                // unchanged.
                if (args == null || "text" !in args) step else JsonObject(step + ("args" to JsonObject(args + ("text" to JsonPrimitive("***")))))
            })
            return Redactor.text(JsonObject(root + ("steps" to redacted)).toString())
        }

        /**
         * Builds the do_steps schema. The tool enum is limited to the batchable names, and the
         * step count, 200-character limits and 1-20 second timeout match what parse enforces.
         */
        fun spec(batchable: List<String>): ToolSpec {
            val description = Prompts.tool("do_steps")
            val parameters = buildJsonObject {
                put("type", "object")
                put("properties", buildJsonObject {
                    put("steps", buildJsonObject {
                        put("type", "array")
                        put("minItems", 1)
                        put("maxItems", 20)
                        put("items", buildJsonObject {
                            put("type", "object")
                            put("properties", buildJsonObject {
                                put("tool", buildJsonObject { put("type", "string"); put("enum", JsonArray(batchable.map { JsonPrimitive(it) })) })
                                put("args", buildJsonObject { put("type", "object"); put("description", "The arguments that tool takes on its own.") })
                                put("expect", buildJsonObject { put("type", "string"); put("maxLength", 200); put("description", "Optional: after this step, wait until an element's name contains this text. Text already on screen before the step also matches, so pick text the step brings up.") })
                                put("expect_gone", buildJsonObject { put("type", "string"); put("maxLength", 200); put("description", "Optional: wait until no element's name contains this text (a loading or progress label).") })
                                put("expect_app", buildJsonObject { put("type", "string"); put("maxLength", 200); put("description", "Optional: wait until the app in front (package name) or the page address contains this.") })
                                put("wait_stable", buildJsonObject { put("type", "boolean"); put("description", "Optional: wait until the screen stops changing.") })
                                put("timeout_s", buildJsonObject { put("type", "number"); put("minimum", 1); put("maximum", 20L); put("description", "Optional: longest wait for this step's conditions, in seconds (default 8).") })
                            })
                            put("required", JsonArray(listOf(JsonPrimitive("tool"), JsonPrimitive("args"))))
                            put("additionalProperties", false)
                        })
                    })
                    put("reason", buildJsonObject {
                        put("type", "string");
                        put("description", "Optional short note on why you are calling this, in the user's language; shown to the user as the step label.")
                    })
                })
                put("required", JsonArray(listOf(JsonPrimitive("steps"))))
                put("additionalProperties", false)
            }
            return ToolSpec("do_steps", description, parameters.toString())
        }
    }
}
