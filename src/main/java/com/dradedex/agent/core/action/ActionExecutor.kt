/*
 * Runs one tool call from a model, script or batch origin and turns it into an ActionOutcome. The
 * public run aims the tool and hands off to aimed, which does the checks before the tool runs: app
 * access, describe resolution, operation guards, the screen-write gate, the confirmation decision,
 * taint screening, outward pacing and the write hooks. ran then executes the tool, or takes a
 * preset result, and applies the result guards, frame saving, recording and target routing.
 * Composite tools and executeChain both re-enter run for their inner calls. lastObservedPackage
 * carries across calls so the taint guard knows which app the latest result came from.
 */
package com.dradedex.agent.core.action

import com.dradedex.agent.core.access.AppAccessDenied
import com.dradedex.agent.core.capability.Paced
import com.dradedex.agent.core.gate.ConfirmationGate
import com.dradedex.agent.core.gate.Irreversible
import com.dradedex.agent.core.guard.DIAGNOSTIC_VERBS
import com.dradedex.agent.core.guard.GuardScope
import com.dradedex.agent.core.guard.GuardVerdict
import com.dradedex.agent.core.guard.OffScreenGuard
import com.dradedex.agent.core.guard.OperationGuards
import com.dradedex.agent.core.guard.OutboundActionRequest
import com.dradedex.agent.core.guard.PAGE_READ_VERBS
import com.dradedex.agent.core.guard.TaintCheckOutcome
import com.dradedex.agent.core.guard.TaintGuard
import com.dradedex.agent.core.guard.elementsHash
import com.dradedex.agent.core.guard.resultFingerprint
import com.dradedex.agent.core.model.Part
import com.dradedex.agent.core.record.Redactor
import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.core.replay.Anchors
import com.dradedex.agent.core.replay.effectiveWrite
import com.dradedex.agent.core.run.RunProvenance
import com.dradedex.agent.core.run.waitOrSteer
import com.dradedex.agent.core.tool.ActionPass
import com.dradedex.agent.core.tool.SubActions
import com.dradedex.agent.core.tool.ToolDispatcher
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.failCode
import com.dradedex.agent.core.tool.parseArgs
import com.dradedex.agent.core.uistate.Described
import com.dradedex.agent.core.uistate.ScreenSnapshot
import com.dradedex.agent.core.uistate.getInterfaces

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Runs one tool call. Before the tool: app access and describe checks, the
 * guards, the screen-write gate, the confirmation decision, the taint check
 * and outward pacing. After it: the result guards, frames and the record.
 */
class ActionExecutor(
    private val tools: ToolDispatcher,
    private val guards: OperationGuards,
    confirmations: ConfirmationGate?,
    /** Suspends until a screen write may go ahead. */
    private val gate: suspend () -> Unit,
    val recorder: ActionRecorder,
    /** Handles actions that run off screen. */
    private val offScreen: OffScreenGuard? = null,
    approvals: ApprovalSettings = ApprovalSettings.ASK,
    provenance: RunProvenance = RunProvenance(),
    /** This app's own package name. */
    selfPackage: String? = null,
    autonomous: Boolean = false,
    /** Spaces outward actions per site. */
    private val pacing: OutwardPacing = OutwardPacing.off,
    /** Observes tool results and screens outbound actions; null turns the check off. */
    private val taintGuard: TaintGuard? = null,
    /** Keys this session's taint state. */
    private val taintSessionId: String = "default",
) {
    /**
     * Shared judge for every call. aimed calls judge for each action, then reads outwardSite and
     * calls noteWrite on this same instance later in that call, so the judgement feeds that call's
     * pacing and write bookkeeping.
     */
    private val decision = ConfirmDecision(
        tools = tools,
        confirmations = confirmations,
        approvals = approvals,
        recorder = recorder,
        provenance = provenance,
        autonomous = autonomous,
        selfPackage = selfPackage,
    )

    /** Whether a confirmation gate was supplied. */
    val confirms: Boolean = confirmations != null

    /**
     * One ActionPass instance goes to every tools.execute call made by this executor, including
     * inner composite actions and chain steps.
     */
    private val pass = ActionPass()

    /**
     * The lambda reads tools.ctx.currentStep each time a chain starts, not once when the executor
     * is built.
     */
    init {
        // Chains started from within a tool run as script actions of the current step.
        tools.ctx.chainExecutor = { chain -> executeChain(chain, Origin.Script(tools.ctx.currentStep)) }
    }

    /** Package of the app the most recent result came from. */
    @Volatile private var lastObservedPackage: String? = null

    /** The off-screen guard's stop verdict, if any. */
    val offScreenStop: GuardVerdict?
        get() = offScreen?.stop

    /**
     * Public entry with reads set to null, so page reads use the guards.beforeAction overload that
     * takes no scope.
     */
    suspend fun run(call: Part.ToolCall, origin: Origin, followUp: FollowUp = FollowUp.NONE): ActionOutcome =
        run(call, origin, followUp, reads = null)

    /** One action. [reads] is the caller's [GuardScope] for page reads, if any. */
    internal suspend fun run(
        call: Part.ToolCall,
        origin: Origin,
        followUp: FollowUp,
        reads: GuardScope?,
    ): ActionOutcome {
        // Args are parsed once here. aimed may replace them with describe-resolved args, but the
        // misaimed shortcut keeps them exactly as parsed.
        val args = parseArgs(call.argsJson)
        // offScreen and verb depend only on the tool name, so they are worked out before the
        // misaimed check and both paths share them.
        val offScreen = tools.offScreen(call.name)
        val verb = tools.verb(call.name)

        // A misaimed call skips aiming and describing and goes straight to the tool.
        if (tools.misaimed(call.name, args) != null) {
            // The tool runs with no before verdicts and writing false, so no guards, gate,
            // confirmation, taint check or pacing apply. This return comes before the try, so
            // release is not called on this path.
            return ran(
                Step(
                    call = call, args = args, origin = origin, before = emptyList(),
                    writing = false, offScreen = offScreen, verb = verb,
                    traced = null, followUp = followUp, reads = reads,
                ),
            )
        }

        // aim runs outside the try, so the release(false) in the finally pairs only with calls
        // that got past aiming.
        tools.aim(call.name, args)

        // An AppAccessDenied from either checkAppAccess ends up here as a refusal. One check is in
        // aimed, before the tool runs. The other is in ran, after the tool has already run.
        try {
            return aimed(call, origin, followUp, reads, args, offScreen, verb)
        } catch (denied: AppAccessDenied) {
            // The refusal always has retryable false. package is added only when the exception
            // names one.
            val refusal = buildJsonObject {
                put("ok", false)
                put("error", denied.code)
                put("message", denied.message)
                put("retryable", false)
                denied.packageName?.let { put("package", it) }
            }
            // The follow-up sees the refusal only when the policy records refusals, but
            // recorder.result below runs every time. It records the refusal as both content and
            // record, with zero duration.
            if (origin.policy.recordsRefusal) followUp.refused(refusal)
            recorder.result(
                step = origin.step, tool = call.name, verb = verb, content = refusal,
                record = refusal, changed = null, shotSeq = null, durationMs = 0L,
                source = origin.policy.source, callId = call.id,
            )
            // The before list is empty here. Verdicts the guards produced in aimed are not carried
            // into this refusal.
            return ActionOutcome.Refused(denied.code, refusal, emptyList())
        } finally {
            // Runs on every exit from aimed: a normal outcome, a refusal or an exception.
            tools.release(false)
        }
    }

    /** Everything after aiming: describe, guards, confirmation, taint check, pacing and the run itself. */
    @Suppress("LongMethod", "CyclomaticComplexMethod")
    private suspend fun aimed(
        originalCall: Part.ToolCall,
        origin: Origin,
        followUp: FollowUp,
        reads: GuardScope?,
        originalArgs: JsonObject,
        offScreen: Boolean,
        verb: Verb?,
    ): ActionOutcome {
        // Both are vars because describe resolution can rewrite them. Guards, confirmation, taint
        // check and the tool all see the resolved versions.
        var call = originalCall
        var args = originalArgs
        val interfaces = getInterfaces(tools)
        val describe = tools.declared(call.name)
        // An AppAccessDenied thrown from here becomes a refusal in run before anything else
        // happens.
        interfaces.checkAppAccess(describe)
        val resolved = interfaces.described(describe, args)
        // Failed hands the describe failure to ran as a preset result, so it is recorded without
        // running the tool. Resolved rewrites both args and argsJson and keeps its note so it can
        // be merged into the result later. null leaves the call as it was.
        val resolve = when (resolved) {
            is Described.Failed ->
                return ran(Step(call, args, origin, emptyList(), false, offScreen, verb, null, followUp, reads, preset = resolved.result))
            is Described.Resolved -> {
                args = resolved.args
                call = call.copy(argsJson = resolved.args.toString())
                resolved.note
            }
            null -> null
        }

        val policy = origin.policy
        // Page reads use the caller's scope when one was given.
        val before = when {
            offScreen -> emptyList()
            reads != null && verb in PAGE_READ_VERBS -> guards.beforeAction(call.name, args, verb in DIAGNOSTIC_VERBS, reads)
            else -> guards.beforeAction(call.name, args, verb in DIAGNOSTIC_VERBS)
        }
        // stop is checked after beforeAction, so a stop set by this call also refuses it. refuse
        // neither records the refusal nor tells the follow-up.
        if (guards.stop != null) {
            return refuse("guard_stopped", origin, before)
        }
        // With stopOnGuardWarning set, any before verdict at all refuses the action.
        if (policy.stopOnGuardWarning && before.isNotEmpty()) {
            return refuse("guard_warning", origin, before)
        }

        // Screen writes wait on the gate unless the caller already gated them.
        val writing = tools.writesScreen(call.name)
        // The gate is awaited before the confirmation decision. A write that is refused afterwards
        // has still waited on the gate.
        if (writing && !policy.gatedByCaller) gate()

        // The decision is judged against the resolved args. Traced, and any other decision not
        // listed below, falls through to the else branch and lets the action go on.
        val decision = this.decision.judge(call.name, args, origin)
        // Required and Mismatch go to blocked, which always records a confirmation event. Denied
        // and Unresolved are unrecorded refusals. OwnApp is refused through ownApp.
        when (decision) {
            is Decision.Required -> return blocked(call, args, origin, before, decision.hit, reason = null, followUp)
            is Decision.Mismatch -> return blocked(call, args, origin, before, decision.hit, decision.reason, followUp)
            Decision.Denied -> return refuse("approval_unavailable", origin, before)
            Decision.Unresolved -> return refuse("target_unresolved", origin, before)
            Decision.OwnApp -> return ownApp(call, args, origin, before, followUp)
            else -> {}
        }

        // The taint guard screens the action before it runs; a blocked action is
        // refused with an approval token.
        val tg = taintGuard
        if (tg != null) {
            // The app of the most recent result is used. Before any result has named one, the
            // decision's outward site is used instead.
            val lastApp = lastObservedPackage ?: this.decision.outwardSite
            // A tool counts as open-world if its name starts with mcp_, or if its args carry a
            // primitive openWorld whose booleanOrNull is true. A missing or non-primitive
            // openWorld counts as false.
            val openWorld = call.name.startsWith("mcp_") ||
                (args["openWorld"] as? JsonPrimitive)?.booleanOrNull == true
            // A taint_blocked refusal puts an approvalToken into its JSON. The same key is read
            // here from the call's own args and passed to checkOutbound.
            val approved = (args["approvalToken"] as? JsonPrimitive)
                ?.contentOrNull
            val request = OutboundActionRequest(
                sessionId = taintSessionId,
                toolName = call.name,
                verb = verb,
                args = args,
                currentPackage = lastApp,
                approvalToken = approved,
                isOpenWorldMcp = openWorld,
            )
            // Only a Blocked outcome stops the action; any other outcome lets it continue
            // unchanged.
            val check = tg.checkOutbound(request)
            if (check is TaintCheckOutcome.Blocked) {
                val block = check.block
                val refusal = buildJsonObject {
                    put("ok", false)
                    put("error", "taint_blocked")
                    put("message", block.toUserPrompt())
                    put("approvalToken", block.approvalToken)
                    put("actionKind", block.actionKind.wire)
                    block.target?.let { put("target", it) }
                }
                // This refusal differs from the access refusal in run. It is recorded only when
                // the policy records refusals, and its record is the tool's port record, not the
                // refusal itself.
                if (origin.policy.recordsRefusal) {
                    followUp.refused(refusal)
                    recorder.result(
                        step = origin.step, tool = call.name, verb = verb, content = refusal,
                        record = tools.portRecord(call.name, args), changed = null, shotSeq = null,
                        durationMs = 0L, source = origin.policy.source, callId = call.id,
                    )
                }
                return ActionOutcome.Refused("taint_blocked", refusal, before)
            }
        }

        // Outward actions wait out the site's pacing; a new message during the
        // wait skips the action.
        val outward = this.decision.outwardSite
        // outwardSite is read after judge. When it is null there is no pacing wait, no
        // outwardStart or outwardEnd, and no pacing.noteDone. A negative wait from pacing is
        // clamped to zero.
        val wait = if (outward != null) {
            pacing.waitBefore(outward, recorder.now()).coerceAtLeast(0L)
        } else 0L
        if (wait > 0L) {
            // If the wait window comes back null, the action becomes a preset failure passed
            // through ran. The tool never runs, but the skip is still resolved, guarded and
            // recorded like a normal result.
            val window = waitOrSteer { delay(wait) }
            if (window == null) {
                val skip = failCode("skipped_for_new_message")
                return ran(Step(call, args, origin, before, false, offScreen, verb, null, followUp, reads, skip))
            }
        }

        // Direct screen writes go through the dispatcher's write hooks.
        val payload = writing && !offScreen && !tools.composite(call.name)
        val beforeWrite = if (payload) {
            tools.beforeWrite(call.name, outward != null)
        } else Paced.NONE

        // A stop from the write hook becomes the preset result, with writing false. The reported
        // wait is the pacing wait plus the hook's own wait. noteAction and noteWrite are skipped.
        beforeWrite.stop?.let { stop ->
            return ran(
                Step(call, args, origin, before, false, offScreen, verb, null, followUp, reads, stop, pacedMs = wait + beforeWrite.waitMs),
            )
        }
        // Reached only after every refusal and stop in this method, so only actions that are about
        // to run count as writes.
        if (writing) {
            guards.noteAction()
            this.decision.noteWrite(call.name)
        }
        // Recorded as a state event only; the guards never see it.
        val traced = (decision as? Decision.Traced)?.detail
        // Worked example: a pacing wait of 1200 ms and a hook wait of 300 ms give pacedMs 1500,
        // which ran adds to the tool's own waitMs.
        val step = Step(
            call, args, origin, before, writing, offScreen, verb,
            traced, followUp, reads, note = resolve, pacedMs = wait + beforeWrite.waitMs,
            idleScrolls = beforeWrite.idleScrolls, outward = outward != null,
        )
        // outwardEnd in the finally always follows this outwardStart, even if ran throws.
        // delivered stays false unless the run ends as Ran with ok not false.
        if (outward != null) tools.outwardStart(outward)
        var delivered = false
        try {
            // With an action cap the run is not cancelled from outside.
            val outcome = if (policy.actionCapMs == null) {
                ran(step)
            } else {
                withContext(NonCancellable) { ran(step) }
            }
            // afterWrite sees only Ran outcomes. A Cancelled outcome from the follow-up skips it.
            if (payload && outcome is ActionOutcome.Ran) {
                tools.afterWrite(call.name, outcome.exec.content)
            }
            // A missing ok counts as delivered; only an explicit false withholds delivery. For
            // example, content {"ok":true} or {} sets delivered and notes the finish time for the
            // site's pacing.
            if (outward != null && outcome is ActionOutcome.Ran &&
                outcome.exec.content["ok"] != JsonPrimitive(false)
            ) {
                delivered = true
                pacing.noteDone(outward, recorder.now())
            }
            return outcome
        } finally {
            if (outward != null) tools.outwardEnd(outward, delivered)
        }
    }

    /**
     * Takes a prepared Step and builds its outcome. It gets the result (preset, exhausted or
     * executed) and merges in the note, pacing wait and idle scrolls. The follow-up then resolves
     * the result. After that it feeds the taint guard, gathers result, effect, frame and read
     * verdicts, and records the result, activity, media and target.
     */
    private suspend fun ran(step: Step): ActionOutcome {
        val call = step.call
        val policy = step.origin.policy
        val stepNo = step.origin.step
        val subVerdicts = mutableListOf<GuardVerdict>()
        // For a composite tool, each inner call re-enters run as a script action. Their
        // after-verdicts are collected in subVerdicts and placed ahead of this step's own
        // verdicts.
        val subActions: SubActions? = if (tools.composite(call.name)) {
            // Inner actions of a composite run as script actions of this step.
            val script = Origin.Script(stepNo)
            // GuardScope(false) separates inner page reads only when the script policy asks for
            // isolated reads. Otherwise a null scope sends them down the unscoped path.
            val scope = if (script.policy.isolatedReads) GuardScope(false) else null
            object : SubActions {
                override suspend fun run(inner: Part.ToolCall): ToolExecution {
                    val outcome = this@ActionExecutor.run(inner, script, FollowUp.NONE, scope)
                    if (outcome is ActionOutcome.Ran) subVerdicts += outcome.after
                    return outcome.execution()
                }
            }
        } else {
            null
        }
        // Timing starts before execution and stops before the follow-up resolves. actionMs
        // therefore covers the tool run and result shaping, not guard or recording work.
        val started = recorder.now()
        // This flag is computed again here rather than taken from Step.writing. A non-Read tool
        // counts if it runs off screen or its verb changes state. The flag only decides whether a
        // ledger change is noted.
        val writing = tools.declaredRisk(call.name) != Risk.Read &&
            (step.offScreen || ClassifiedRisk.changesState(step.verb))
        // The mark is taken before the tool runs and handed to noteChange afterwards.
        val ledgerMark = tools.ledgerMark()

        // Precedence: a preset result from aimed, then the off-screen guard's exhausted result for
        // this tool, then a real execution.
        val executed = step.preset
            ?: offScreen?.exhausted(call.name)?.let { ToolExecution(it) }
            ?: execute(step, subActions)

        // Note keys replace same-named keys in the content, because the right-hand map wins in
        // Map.plus.
        val noted = step.note?.let { note ->
            executed.with(content = JsonObject(executed.content + note))
        } ?: executed
        var paced = if (step.pacedMs > 0L) {
            noted.with(waitMs = noted.waitMs + step.pacedMs)
        } else noted
        // idleScrolls from the write hook go only into the record, not the content the model sees.
        if (step.idleScrolls > 0) {
            paced = paced.with(record = JsonObject(paced.record + ("idleScrolls" to JsonPrimitive(step.idleScrolls))))
        }
        // A result fails only when ok is explicitly false and changed is not true. For example, ok
        // false with changed true gives failed false, so the change is still noted.
        val failed = paced.content["ok"] == JsonPrimitive(false) && paced.changed != true
        // Preset results never note a ledger change. These are describe failures, skips and
        // write-hook stops.
        if (writing && step.preset == null && !failed) recorder.noteChange(ledgerMark)
        val actionMs = recorder.now() - started

        // A null from the follow-up ends in Cancelled, which skips the access recheck, taint
        // observation, guards and all recording.
        val shown = step.followUp.resolve(paced) ?: return ActionOutcome.Cancelled(step.before)

        // Checks app access again, with the true flag, after the tool ran. A denial here reaches
        // the catch in run as a refusal even though the tool has already executed.
        getInterfaces(tools).checkAppAccess(tools.declared(call.name), true)

        // Only a result that names its place updates the package; otherwise the previous one
        // stays.
        shown.place?.name?.let { lastObservedPackage = it }

        // Every resolved result, reads and writes alike, goes to the taint guard as text. It is
        // tagged with the result's app, or the last app seen if the result names none.
        taintGuard?.let { guard ->
            val currentApp = shown.place?.name ?: lastObservedPackage
            guard.observeRead(taintSessionId, call.name, step.args, currentApp, shown.content.toString())
        }

        val guardVerdicts = subVerdicts.toMutableList()
        // Off-screen results go to the off-screen guard, and add nothing when there is none. All
        // other results go to the operation guards.
        guardVerdicts += if (step.offScreen) offScreen?.result(call.name, step.args, shown.content) ?: emptyList()
        else guards.result(call.name, shown.content)

        ((shown.content["effect"] as? JsonObject)?.get("kind") as? JsonPrimitive)?.let { kind ->
            if (!step.offScreen) guardVerdicts += guards.effect(kind.content)
        }

        // Screen elements on the result take precedence over an elements array in its content.
        // When both are absent, elementsHash gets null and no frame is checked.
        val observed = shown.screenElements ?: (shown.content["elements"] as? JsonArray)

        // A no_progress verdict is dropped once the guards see progress.
        val beforeView = guards.progressVersion
        // The frame key combines the step number and call id, for example "4:c12". Progress seen
        // while framing also removes no_progress verdicts that came from inner composite actions.
        elementsHash(observed)?.let { guardVerdicts += guards.frame("$stepNo:${call.id}", it) }
        if (guards.progressVersion != beforeView) {
            guardVerdicts.removeAll { it.code == "no_progress" }
        }
        if (!step.offScreen) {
            when {
                // The read is keyed by the element hash, or by a fingerprint of the content when
                // there are no elements. The same key goes to both firstSeen and read. Reads that
                // carry a caller scope are tracked in that scope.
                step.verb in PAGE_READ_VERBS -> {
                    val flat = elementsHash(observed) ?: resultFingerprint(shown.content)
                    val beforeRead = guards.progressVersion
                    guardVerdicts += when {
                        step.reads != null -> guards.read(call.name, guards.firstSeen(flat, step.reads), step.reads, pageKey = flat)
                        else -> guards.read(call.name, guards.firstSeen(flat), pageKey = flat)
                    }
                    if (guards.progressVersion != beforeRead) guardVerdicts.removeAll { it.code == "no_progress" }
                }
                // A write marks the page changed only when ok is exactly true and changed is not
                // false. A missing ok does not count here, unlike the delivery check in aimed.
                step.writing && shown.changed != false && shown.content["ok"] == JsonPrimitive(true) -> guards.pageChanged()
            }
        }
        // The follow-up gets the before verdicts followed by all after verdicts. It returns the
        // model-facing execution and the event content to record.
        val (resultForModel, eventResult) = step.followUp.present(shown, step.before + guardVerdicts)

        // The model gets an image only under Frames.Caller, and never for ViewPastScreens or
        // off-screen actions. The result's image wins over its frame.
        val modelImage = if (policy.frames != Frames.Caller || step.verb == Verb.ViewPastScreens || step.offScreen) {
            null
        } else resultForModel.image ?: resultForModel.frame

        // Caller reserves a shot number only when an image goes to the model. WhenChanged saves
        // the image or frame unless changed is false, even though the model sees neither. None
        // saves nothing.
        val shot: Int? = when (policy.frames) {
            Frames.Caller -> if (modelImage != null) recorder.nextShot() else null
            // Saved unless the result reports no change.
            Frames.WhenChanged -> (resultForModel.image ?: resultForModel.frame)
                .takeIf { resultForModel.changed != false }?.let { recorder.saveFrame(it) }
            Frames.None -> null
        }

        // durationMs is actionMs, so follow-up resolution and guard work are not included.
        recorder.result(
            step = stepNo, tool = call.name, verb = step.verb, content = eventResult,
            record = resultForModel.record, changed = resultForModel.changed, shotSeq = shot, durationMs = actionMs,
            source = policy.source, callId = call.id, waitMs = resultForModel.waitMs,
        )
        // ActivityRecord.of may return null, in which case no activity event is logged.
        ActivityRecord.of(
            tools, call.name, step.args, resultForModel, stepNo, policy.source, call.id, recorder.now(),
            step.outward,
        )?.let(recorder::event)
        // Media events are emitted only for frames saved under WhenChanged. Caller shots are not
        // announced this way.
        if (policy.frames == Frames.WhenChanged) {
            shot?.let {
                recorder.event(
                    RunEvent.Media(
                        atMillis = recorder.now(),
                        shotSeq = it,
                        step = stepNo,
                        placeLabel = RunEvent.placeLabel(resultForModel.place),
                    ),
                )
            }
        }
        // Routing happens only when the policy asks for it. The snapshot read after a write
        // becomes the outcome's target.
        val target = if (policy.routeTargets) routeTarget(call, step.verb, step.origin, resultForModel) else null
        // Traced detail becomes a gate_unresolved state event, with the tool name followed by the
        // detail text.
        if (step.traced != null) recorder.event(RunEvent.State(recorder.now(), "gate_unresolved", "${call.name} ${step.traced}"))
        // The shot number is returned only together with a model image. Under WhenChanged a frame
        // can be saved and recorded while the outcome's shot is still null.
        return ActionOutcome.Ran(
            resultForModel, step.before, guardVerdicts, eventResult, actionMs,
            if (modelImage != null) shot else null, modelImage, target,
        )
    }

    /**
     * Off-screen calls get their timeout capped only when an off-screen guard exists. With no
     * actionCapMs, the dispatcher call has no time bound.
     */
    private suspend fun execute(step: Step, sub: SubActions?): ToolExecution {
        // Off screen, the guard caps the call's timeout.
        val call = if (step.offScreen && offScreen != null) offScreen.capTimeout(step.call, step.args) else step.call
        val cap = step.origin.policy.actionCapMs ?: return tools.execute(call, pass, step.origin.step, sub)
        // A call that runs past the cap is reported as a timeout.
        val outcome = withTimeoutOrNull(cap) { tools.execute(call, pass, step.origin.step, sub) }
        if (outcome != null) return outcome
        val result = buildJsonObject {
            put("ok", false); put("error", "action_timeout")
            put("message", "the action did not finish within ${cap / 1000} s; read the screen before going on")
        }
        // The timeout comes back as an ordinary failed execution, not an exception, so ran still
        // resolves, guards and records it.
        return ToolExecution(result)
    }

    /** Records which target the action aimed at and, for writes, the anchors
     * seen after it. Returns the snapshot read after a write, if any. */
    private suspend fun routeTarget(
        call: Part.ToolCall,
        verb: Verb?,
        origin: Origin,
        executed: ToolExecution,
    ): ScreenSnapshot? {
        // Targets are routed only when the dispatcher captures them and the tool is declared and
        // routable.
        if (!tools.captureTargets) return null
        val declaration = tools.index[call.name] ?: return null
        if (!declaration.routable) return null
        // The third argument is true unless the result's secret field is exactly false, so a
        // missing or non-boolean secret counts as true.
        val redacted = Redactor.args(verb, call.argsJson, (executed.content["secret"] as? JsonPrimitive)?.booleanOrNull != false)
        val writes = effectiveWrite(verb, executed.content)
        val source = origin.policy.source
        // These empty anchors fill the before and after sides when there is no target or no screen
        // read after the action.
        val unscoped = Anchors(null, emptyList())
        val interfaces = getInterfaces(tools)
        val resolved = interfaces.lastActionTarget()
        // With no resolved target, only writes produce an event, marked noTarget and dispatched.
        // Reads leave no target event.
        if (resolved == null) {
            if (writes) recorder.event(
                RunEvent.ActionTarget(
                    atMillis = recorder.now(), step = origin.step, tool = call.name, args = redacted,
                    target = null, before = unscoped, after = unscoped, dispatched = true,
                    callId = call.id, source = source, noTarget = true,
                ),
            )
            return null
        }
        // Only writes read the screen afterward. anchorsAfter turns that snapshot into the after
        // anchors, and the snapshot is returned for the outcome.
        val after = if (writes) interfaces.peek() else null
        val anchors = after?.let(interfaces::anchorsAfter) ?: unscoped
        recorder.event(
            RunEvent.ActionTarget(
                atMillis = recorder.now(), step = origin.step, tool = call.name, args = redacted,
                target = resolved.first, before = resolved.second, after = anchors, dispatched = writes,
                callId = call.id, secret = interfaces.lastActionProtected(), source = source,
            ),
        )
        return after
    }

    /** Refuses an action aimed at this app itself. */
    private fun ownApp(
        call: Part.ToolCall,
        args: JsonObject,
        origin: Origin,
        before: List<GuardVerdict>,
        followUp: FollowUp,
    ): ActionOutcome {
        // The own_app refusal carries the before verdicts but no irreversible hit and no reason.
        val refusal = Refusals.content("own_app", origin.policy.refusals, before, null, null)
        if (origin.policy.recordsRefusal) {
            followUp.refused(refusal)
            recorder.result(
                step = origin.step, tool = call.name, verb = tools.verb(call.name), content = refusal,
                record = tools.portRecord(call.name, args), changed = null, shotSeq = null,
                durationMs = 0, source = origin.policy.source, callId = call.id,
            )
        }
        return ActionOutcome.Refused("own_app", refusal, before)
    }

    /** A refusal that is neither handed to the follow-up nor recorded. */
    private fun refuse(code: String, origin: Origin, before: List<GuardVerdict>): ActionOutcome.Refused =
        ActionOutcome.Refused(code, Refusals.content(code, origin.policy.refusals, before, null, null), before)

    /**
     * A reason means mismatch; no reason means required. For example, Decision.Mismatch yields the
     * code confirmation_mismatch and a mismatch confirmation event. The hit is kept on the
     * outcome.
     */
    private fun blocked(
        call: Part.ToolCall,
        args: JsonObject,
        origin: Origin,
        before: List<GuardVerdict>,
        hit: Irreversible,
        reason: String?,
        followUp: FollowUp,
    ): ActionOutcome {
        // The confirmation event is recorded even when the policy does not record refusals.
        recorder.confirmation(hit, if (reason != null) "mismatch" else "required")
        val code = if (reason != null) "confirmation_mismatch" else "confirmation_required"
        val refusal = Refusals.content(code, origin.policy.refusals, before, hit, reason)
        if (origin.policy.recordsRefusal) {
            followUp.refused(refusal)
            recorder.result(
                step = origin.step, tool = call.name, verb = tools.verb(call.name), content = refusal,
                record = tools.portRecord(call.name, args), changed = null, shotSeq = null,
                durationMs = 0, source = origin.policy.source, callId = call.id,
            )
        }
        return ActionOutcome.Refused(code, refusal, before, hit)
    }

    /**
     * Runs a short chain of steps, at most [MAX_CHAIN_STEPS].
     *
     * Before each step the chain checks for a modal overlay and then the
     * step's predicate, either through [predicateChecker] or by polling
     * until [MacroStep.timeoutMs] runs out. When a step fails after at least
     * one step has run and the chain's fallback strategy is `backtrack` or
     * `stop_and_query`, a single `phone_back` is attempted through [run].
     */
    suspend fun executeChain(
        chain: MacroActionChain,
        origin: Origin = Origin.Batch(0),
        predicateChecker: (suspend (MacroStep) -> Boolean)? = null,
    ): MacroChainResult {
        // An empty chain succeeds at once, without reading the screen.
        if (chain.steps.isEmpty()) {
            return MacroChainResult(completedSteps = 0, totalSteps = 0, success = true)
        }
        // An oversize chain fails before any step runs, with failedStepIndex 0. For example, four
        // steps give chain_exceeds_max_steps_3.
        if (chain.steps.size > MAX_CHAIN_STEPS) {
            return MacroChainResult(
                completedSteps = 0, totalSteps = chain.steps.size, success = false,
                failedStepIndex = 0, failureReason = "chain_exceeds_max_steps_$MAX_CHAIN_STEPS",
                undoBack = true,
            )
        }

        val total = chain.steps.size
        // A failed read leaves the snapshot null; it does not stop the chain.
        val entrySnapshot = runCatching { getInterfaces(tools).peek() }.getOrNull()
        var lastSnapshot: ScreenSnapshot? = entrySnapshot
        var completed = 0
        var lastVisibleText: List<String>? = null

        // Each step settles and reads the screen again, checks for a modal, checks the predicate,
        // resolves the tool name and runs it. After a success it refreshes the visible text and
        // the snapshot.
        for ((index, step) in chain.steps.withIndex()) {
            if (index > 0) {
                // Let the previous step render before reading the screen again.
                delay(RENDER_SETTLE_WINDOW_MS)
                // A failed or null read keeps the snapshot taken after the previous step.
                val preDispatchSnapshot = runCatching { getInterfaces(tools).peek() }.getOrNull()
                if (preDispatchSnapshot != null) lastSnapshot = preDispatchSnapshot
            }
            // At index 0 this checks the entry snapshot; later steps use the latest one.
            if (checkModalOverlayInterception(lastSnapshot)) {
                // The back press is tried only after at least one step ran and when the fallback
                // is backtrack or stop_and_query. Its outcome and any error are ignored, and
                // undoBack is true on the result either way.
                if (completed > 0 && (chain.fallbackStrategy == "backtrack" || chain.fallbackStrategy == "stop_and_query")) {
                    runCatching { run(Part.ToolCall(id = "undo_back", name = "phone_back", argsJson = "{}"), origin) }
                }
                return MacroChainResult(
                    completedSteps = completed, totalSteps = total, success = false,
                    failedStepIndex = completed, failureReason = "modal_overlay_intercepted",
                    undoBack = true,
                )
            }

            // The predicate is checked before the step runs, so the screen left by the previous
            // step decides whether this step is dispatched.
            val satisfied = if (predicateChecker != null) {
                predicateChecker(step)
            } else {
                // Poll until the predicate holds or the step's timeout runs out,
                // re-reading the visible text between polls.
                val deadline = step.timeoutMs.coerceAtLeast(0L)
                val started = System.currentTimeMillis()
                var visible = lastVisibleText
                var ok = evaluateStepPredicate(step, visible, lastSnapshot)
                while (!ok) {
                    val elapsed = System.currentTimeMillis() - started
                    if (elapsed >= deadline) break
                    val sleep = minOf(40L, deadline - elapsed)
                    if (sleep <= 0) break
                    delay(sleep)
                    // A failed text read sets visible to null, so the text predicates then read
                    // the screen themselves inside evaluateStepPredicate.
                    visible = runCatching { tools.visibleText() }.getOrNull()
                    ok = evaluateStepPredicate(step, visible, lastSnapshot)
                }
                ok
            }
            if (!satisfied) {
                if (completed > 0 && (chain.fallbackStrategy == "backtrack" || chain.fallbackStrategy == "stop_and_query")) {
                    runCatching { run(Part.ToolCall(id = "undo_back", name = "phone_back", argsJson = "{}"), origin) }
                }
                return MacroChainResult(
                    completedSteps = completed, totalSteps = total, success = false,
                    failedStepIndex = completed,
                    failureReason = "Predicate unmet: ${step.predicate}${step.expectText?.let { " ($it)" } ?: ""}",
                    undoBack = true,
                )
            }

            // Short names map to the phone tools; other names are tried as
            // declared, then with a `phone_` prefix.
            val resolvedTool: String = when (step.tool) {
                "phone_type" -> "phone_type_text"
                "phone_enter" -> "phone_press_key"
                "type" -> "phone_type_text"
                "enter" -> "phone_press_key"
                else -> when {
                    tools.declared(step.tool) != null -> step.tool
                    tools.declared("phone_${step.tool}") != null -> "phone_${step.tool}"
                    else -> step.tool
                }
            }

            val argsJson = step.args.toString()
            // Chain calls get the ids chain_step_1, chain_step_2 and so on. They run with the
            // chain's origin and no follow-up.
            val call = Part.ToolCall(id = "chain_step_${index + 1}", name = resolvedTool, argsJson = argsJson)
            val dispatched = try {
                run(call, origin)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (completed > 0 && (chain.fallbackStrategy == "backtrack" || chain.fallbackStrategy == "stop_and_query")) {
                    runCatching { run(Part.ToolCall(id = "undo_back", name = "phone_back", argsJson = "{}"), origin) }
                }
                return MacroChainResult(
                    completedSteps = completed, totalSteps = total, success = false,
                    failedStepIndex = completed, failureReason = "exception: ${e.message}",
                    undoBack = true,
                )
            }
            when (dispatched) {
                is ActionOutcome.Ran -> {
                    // A Ran step fails only on an explicit ok false. Its error string, or
                    // step_failed when there is none, becomes the reason.
                    val ok = (dispatched.exec.content["ok"] as? JsonPrimitive)?.booleanOrNull
                        ?: true // No explicit ok field = acknowledged
                    if (!ok) {
                        if (completed > 0 && (chain.fallbackStrategy == "backtrack" || chain.fallbackStrategy == "stop_and_query")) {
                            runCatching { run(Part.ToolCall(id = "undo_back", name = "phone_back", argsJson = "{}"), origin) }
                        }
                        val errMsg = (dispatched.exec.content["error"] as? JsonPrimitive)
                            ?.contentOrNull ?: "step_failed"
                        return MacroChainResult(
                            completedSteps = completed, totalSteps = total, success = false,
                            failedStepIndex = completed, failureReason = errMsg, undoBack = true,
                        )
                    }
                    // Both reads after a success feed the next step's predicate and modal check. A
                    // failed text read leaves null, so the next predicate reads the text itself.
                    lastVisibleText = runCatching { tools.visibleText() }.getOrNull()
                    runCatching { getInterfaces(tools).peek() }.getOrNull()?.let { lastSnapshot = it }
                    completed++
                }
                is ActionOutcome.Refused -> {
                    if (completed > 0 && (chain.fallbackStrategy == "backtrack" || chain.fallbackStrategy == "stop_and_query")) {
                        runCatching { run(Part.ToolCall(id = "undo_back", name = "phone_back", argsJson = "{}"), origin) }
                    }
                    return MacroChainResult(
                        completedSteps = completed, totalSteps = total, success = false,
                        failedStepIndex = completed,
                        failureReason = "refused_${dispatched.code}", undoBack = true,
                    )
                }
                is ActionOutcome.Cancelled -> {
                    if (completed > 0 && (chain.fallbackStrategy == "backtrack" || chain.fallbackStrategy == "stop_and_query")) {
                        runCatching { run(Part.ToolCall(id = "undo_back", name = "phone_back", argsJson = "{}"), origin) }
                    }
                    return MacroChainResult(
                        completedSteps = completed, totalSteps = total, success = false,
                        failedStepIndex = completed, failureReason = "cancelled", undoBack = true,
                    )
                }
            }
        }

        // undoBack is false only on full success. Every failure result sets it to true, whether or
        // not a back press was tried.
        return MacroChainResult(
            completedSteps = completed, totalSteps = total, success = true, undoBack = false,
        )
    }

    /** Checks a step's predicate. Where the check needs a screen read and
     * the read fails, the predicate counts as unmet. */
    private suspend fun evaluateStepPredicate(
        step: MacroStep,
        lastVisibleText: List<String>?,
        priorSnapshot: ScreenSnapshot?,
    ): Boolean {
        return when (step.predicate) {
            ChainPredicateKind.NONE -> true
            ChainPredicateKind.FOCUSED -> {
                // Matches by ref when the args carry one. Otherwise it uses the first element
                // whose name contains expectText, ignoring case. With neither, or with no
                // elements, the predicate is unmet.
                val elements = runCatching { getInterfaces(tools).peek()?.elements }.getOrNull() ?: return false
                val ref = (step.args["ref"] as? JsonPrimitive)?.contentOrNull
                if (ref != null) {
                    elements.firstOrNull { it.ref == ref }?.focused == true
                } else {
                    val expect = step.expectText ?: return false
                    elements.firstOrNull { it.name.contains(expect, ignoreCase = true) }?.focused == true
                }
            }
            // A missing expectText passes. A failed text read gives an empty list, so the check
            // fails.
            ChainPredicateKind.TEXT_UPDATED -> {
                val wanted = step.expectText ?: return true
                val visible = lastVisibleText ?: (runCatching { tools.visibleText() }.getOrNull() ?: emptyList())
                visible.any { it.contains(wanted, ignoreCase = true) }
            }
            ChainPredicateKind.PAGE_NAVIGATED -> {
                // Needs both a fresh read and a prior snapshot; without either the predicate is
                // unmet.
                val current = runCatching { getInterfaces(tools).peek() }.getOrNull() ?: return false
                val before = priorSnapshot ?: return false
                // A change in snapshot id, in elements, or to a known new
                // package counts as navigation.
                val snapshotChanged = current.snapshotId != before.snapshotId
                // A move to a null package does not count as an app change.
                val appChanged = current.packageName != before.packageName &&
                    current.packageName != null
                val textChanged = current.elements != before.elements
                if (!snapshotChanged && !appChanged && !textChanged) return false
                val wanted = step.expectText
                if (wanted != null) {
                    // The expected text may match the package or any element name.
                    val pkg = current.packageName
                    // For example, expectText mail matches a package such as com.example.mail
                    // before any element name is checked.
                    if (pkg != null && pkg.contains(wanted, ignoreCase = true)) true
                    else {
                        current.elements.any { it.name.contains(wanted, ignoreCase = true) }
                    }
                } else true
            }
            ChainPredicateKind.ELEMENT_APPEARED -> {
                // Same test as TEXT_UPDATED: any visible line containing expectText, ignoring
                // case.
                val wanted = step.expectText ?: return true
                val visible = lastVisibleText ?: (runCatching { tools.visibleText() }.getOrNull() ?: emptyList())
                visible.any { it.contains(wanted, ignoreCase = true) }
            }
            ChainPredicateKind.ELEMENT_GONE -> {
                // Passes when the text read fails, because an empty list contains nothing. A
                // missing expectText also passes.
                val wanted = step.expectText ?: return true
                val visible = lastVisibleText ?: (runCatching { tools.visibleText() }.getOrNull() ?: emptyList())
                visible.none { it.contains(wanted, ignoreCase = true) }
            }
        }
    }

    /** True if, with more than one window on screen, a window typed like a
     * dialog or titled like a permission, update or notice prompt is layered
     * above, focused or active. */
    private fun checkModalOverlayInterception(snapshot: ScreenSnapshot?): Boolean {
        // With no snapshot, or with one window or none, nothing counts as an overlay.
        if (snapshot == null) return false
        val windows = snapshot.windows
        if (windows.size <= 1) return false
        return windows.any { tree ->
            val type = tree.type.lowercase()
            val title = tree.title.orEmpty().lowercase()
            val isModal = type.contains("dialog") ||
                type.contains("modal") ||
                type.contains("alert") ||
                type.contains("system_alert")
            val isOverlayLookalike = title.contains("权限") ||
                title.contains("更新") ||
                title.contains("提示") ||
                title.contains("permission")
            (isModal || isOverlayLookalike) && (tree.layer > 0 || tree.focused || tree.active)
        }
    }

    /**
     * The settle pause applies only between steps, never before the first one.
     */
    companion object {
        /** Most steps one chain may hold. */
        const val MAX_CHAIN_STEPS: Int = 3
        /** Pause between chain steps before the screen is read again. */
        const val RENDER_SETTLE_WINDOW_MS: Long = 35L
    }

    /**
     * One prepared action for ran. writing is the dispatcher's writesScreen flag and drives
     * pageChanged, while ran computes its own flag for the ledger. outward marks actions that went
     * through site pacing and is passed to ActivityRecord.
     */
    private class Step(
        val call: Part.ToolCall,
        val args: JsonObject,
        val origin: Origin,
        val before: List<GuardVerdict>,
        val writing: Boolean,
        val offScreen: Boolean,
        val verb: Verb?,
        val traced: String?,
        val followUp: FollowUp,
        val reads: GuardScope?,
        /** A result to use instead of running the tool. */
        val preset: ToolExecution? = null,
        /** Extra content merged into the result. */
        val note: JsonObject? = null,
        val pacedMs: Long = 0L,
        val idleScrolls: Int = 0,
        val outward: Boolean = false,
    )
}
