/*
 * Replays a recorded route of tool calls against the live screen and reports whether it completed,
 * diverged or stopped for confirmation. run walks the steps in order, and each step passes the
 * same checks: screen read, protection, foreground app, before-anchors, slot filling and target
 * resolution. Only then is the call sent to the executor and its result and after-anchors checked.
 * Target resolution goes through findOrHeal, which tries exact, badge-stripped and proximity
 * matches, then the scored healInPlace, then the edge port. Every exit path goes through
 * persistRouteIfChanged and emitReplay, so anchors and healed selectors learned before a stop are
 * still saved. The seq counter and stabilizer live as long as the Replayer and carry over between
 * runs; healedStepCount and lastHealedRoute are reset at the start of each run.
 */
package com.dradedex.agent.core.replay

import com.dradedex.agent.core.action.ActionExecutor
import com.dradedex.agent.core.action.ActionOutcome
import com.dradedex.agent.core.action.Origin
import com.dradedex.agent.core.edge.EdgeDecisionPort
import com.dradedex.agent.core.model.Part
import com.dradedex.agent.core.record.Redactor
import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.core.record.RunSink
import com.dradedex.agent.core.tool.ToolDispatcher
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.uistate.ElementLocator
import com.dradedex.agent.core.uistate.RefStabilizer
import com.dradedex.agent.core.uistate.Relocation
import com.dradedex.agent.core.uistate.Resolved
import com.dradedex.agent.core.uistate.ScreenSnapshot
import com.dradedex.agent.core.uistate.UiElement
import com.dradedex.agent.core.uistate.interfaces
import com.dradedex.agent.core.uistate.normalize
import com.dradedex.agent.core.uistate.relocate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Replays a recorded [Route] step by step. Before each step the current screen is read and
 * checked against the step (foreground app, page anchors, filled slots, target element); the
 * step then runs through the [ActionExecutor] with [Origin.Replay] and its result is checked.
 * The first step that does not match stops the replay with [ReplayOutcome.Diverged]. Anchors
 * and healed targets learned along the way are written back to the route.
 */
class Replayer(
    private val tools: ToolDispatcher,
    private val executor: ActionExecutor,
    private val gate: suspend () -> Unit,
    private val sink: RunSink,
    private val clock: () -> Long = System::currentTimeMillis,
    /** Semantic matcher used as the last resort when a target can neither be found nor healed. */
    private val edgePort: EdgeDecisionPort = EdgeDecisionPort.NONE,
    /** When set, a route that changed during replay is stored back here. */
    private val routeStore: RouteStore? = null,
) {
    /** Number of steps whose target was healed during the most recent replay. */
    var healedStepCount = 0
        private set

    /** The route as rewritten during the most recent replay; null when nothing changed. */
    var lastHealedRoute: Route? = null
        private set

    /**
     * Shared by executed calls and screen reads and never reset, so every call id this instance
     * issues is distinct, across runs too.
     */
    private var seq = 0

    /**
     * Fed with every before-screen in run; healInPlace reads its latest snapshot to favour
     * elements whose refs still resolve to the current screen.
     */
    private val stabilizer = RefStabilizer("rh")

    /**
     * Returns Completed only when every step passes all checks. Otherwise the first failing check
     * returns Diverged through diverged, or StoppedForConfirmation for a confirmation refusal.
     * Edits to steps build up in updatedSteps and changedRoute and are persisted on every returned
     * outcome; an exception thrown by gate or the executor skips that.
     */
    suspend fun run(choice: RouteChoice): ReplayOutcome {
        val steps = choice.route.steps
        // Mutable copy edited by index, while steps stays the recorded version that each updated
        // part is compared against.
        val updatedSteps = steps.toMutableList()
        var changedRoute = false
        // Screen after the previous step, or its before-screen when nothing was seen; null on the
        // first step. healInPlace uses it to relocate the target.
        var lastSeen: ScreenSnapshot? = null
        // Reset here so both public values describe only this run.
        healedStepCount = 0
        lastHealedRoute = null
        // forEachIndexed is inline, so each return inside the lambda leaves run itself, not just
        // the current step.
        steps.forEachIndexed { i, step ->
            val verb = (tools.index[step.tool]?.takeIf { it.routable }?.verb)
                ?: return diverged(
                    i,
                    step,
                    choice,
                    changedRoute,
                    updatedSteps,
                    "not a replayable action",
                    "",
                )
            // Runs before the screen is read, so a pause takes effect before anything about this
            // step is checked.
            gate() // step boundary: pause / cancel
            // read swallows every failure except cancellation and returns null, which ends the
            // replay here.
            val before = read() ?: return diverged(
                i,
                step,
                choice,
                changedRoute,
                updatedSteps,
                "the screen could not be read",
                "",
            )
            // Checked before any summary is built, so a protected page's element names never reach
            // the outcome or events; only PROTECTED_SEEN is reported.
            if (before.protected) {
                return diverged(
                    i,
                    step,
                    choice,
                    changedRoute,
                    updatedSteps,
                    "the page is protected",
                    PROTECTED_SEEN,
                )
            }
            // Gives the model-side snapshot whose id findOrHeal passes on; stable-ref bonuses
            // apply only while the stabilizer's latest snapshot has this id.
            val modelSnap = stabilizer.next(before)
            val summary = summary(before)
            // Only checked when the recording captured a package; a null expected package skips
            // the app check.
            step.before.packageName?.let { expectedPackage ->
                if (before.packageName != expectedPackage) {
                    return diverged(
                        i,
                        step,
                        choice,
                        changedRoute,
                        updatedSteps,
                        "the foreground app is not $expectedPackage",
                        summary,
                    )
                }
            }
            // Names are trimmed and put in a set, so duplicate labels count once for the anchor
            // check and for later anchor updates.
            val beforeTexts = before.elements.map { it.name.trim() }.toSet()
            if (!step.before.matchesWeighted(beforeTexts)) {
                return diverged(
                    i,
                    step,
                    choice,
                    changedRoute,
                    updatedSteps,
                    "the page before the action does not match",
                    summary,
                )
            }
            // var because the current ref and snapshot id are added once a target is resolved.
            var annotatedArgs = build(step, choice.slots) ?: return diverged(
                i,
                step,
                choice,
                changedRoute,
                updatedSteps,
                "the slots in the arguments cannot be filled",
                summary,
            )
            // Only steps with a recorded target resolve one. A null from findOrHeal ends the
            // replay, while a step without a target leaves healed null and carries on.
            val healed = step.target?.let {
                findOrHeal(before, lastSeen, modelSnap.snapshotId, it, choice.slots)
                    ?: return diverged(
                        i,
                        step,
                        choice,
                        changedRoute,
                        updatedSteps,
                        "the target element is not unique or not found",
                        summary,
                    )
            }
            val target = healed?.element
            val didHeal = healed?.healed == true
            // Any verb other than Tap may run without a target, for example typing or pressing a
            // key.
            if (verb == Verb.Tap && target == null) {
                return diverged(
                    i,
                    step,
                    choice,
                    changedRoute,
                    updatedSteps,
                    "the tap has no target to check",
                    summary,
                )
            }
            // A link may only be opened again while it is still allowed by the dispatcher.
            if (verb == Verb.OpenLink) {
                // Checked on the slot-filled arguments, so the link actually about to be opened is
                // what the dispatcher judges; absent keys are passed as null.
                val allowed = tools.linkAllowed(
                    arg(annotatedArgs, "action"),
                    arg(annotatedArgs, "uri"),
                    arg(annotatedArgs, "package"),
                )
                if (!allowed) {
                    return diverged(
                        i,
                        step,
                        choice,
                        changedRoute,
                        updatedSteps,
                        "the link is no longer in the reference material",
                        summary,
                    )
                }
            }
            // The ref belongs to before, so the snapshot id sent with it is before's, not the
            // stabilizer's model-side id. build already stripped the recorded ref and snapshot id.
            if (target != null) {
                annotatedArgs = JsonObject(
                    annotatedArgs + mapOf(
                        "ref" to JsonPrimitive(target.ref),
                        "snapshotId" to JsonPrimitive(before.snapshotId),
                    ),
                )
            }
            // Pre-increment, so the first executed call of a fresh Replayer is replay-1 unless a
            // read already took that number.
            val callId = "replay-${++seq}"
            // Each refusal code maps to its own stop. A code not listed here throws
            // IllegalStateException out of run instead of returning an outcome.
            val ran = when (val outcome = executor.run(
                Part.ToolCall(callId, step.tool, annotatedArgs.toString()),
                Origin.Replay,
            )) {
                is ActionOutcome.Ran -> outcome
                is ActionOutcome.Refused ->
                    when (outcome.code) {
                        "confirmation_mismatch", "confirmation_required" -> {
                            // The refused step did not run. Earlier steps' changes are still
                            // saved, and the event is emitted with ok false before handing back to
                            // the model.
                            persistRouteIfChanged(choice.route, updatedSteps, changedRoute)
                            emitReplay(
                                choice,
                                steps.size,
                                i,
                                false,
                                "irreversible action, handed back to the model for confirmation",
                            )
                            return ReplayOutcome.StoppedForConfirmation(i)
                        }

                        "guard_stopped" -> return diverged(
                            i,
                            step,
                            choice,
                            changedRoute,
                            updatedSteps,
                            "the action guard raised a warning",
                            summary,
                        )

                        "own_app" -> return diverged(
                            i,
                            step,
                            choice,
                            changedRoute,
                            updatedSteps,
                            "it acts on Hana itself",
                            summary,
                        )

                        "target_unresolved" ->
                            return diverged(
                                i,
                                step,
                                choice,
                                changedRoute,
                                updatedSteps,
                                "cannot tell which element the tap would hit",
                                summary,
                            )

                        "guard_warning" -> return diverged(
                            i,
                            step,
                            choice,
                            changedRoute,
                            updatedSteps,
                            "the action guard raised a warning",
                            summary,
                        )

                        else -> error("unexpected refusal ${outcome.code}")
                    }

                is ActionOutcome.Cancelled -> return diverged(
                    i,
                    step,
                    choice,
                    changedRoute,
                    updatedSteps,
                    "cancelled",
                    summary,
                )
            }
            val exec = ran.exec
            // Falls back to peeking at the current interface state when the executor reported no
            // screen; this can still be null.
            val seen = ran.seen ?: tools.interfaces.peek()
            // Computed here but only used in the after-check below.
            val effectiveChange = effectiveWrite(verb, exec.content)
            // A protected after-screen is reported only as PROTECTED_SEEN; with nothing seen the
            // before-screen summary is used.
            val failureSummary = seen?.let { if (it.protected) PROTECTED_SEEN else summary(it) } ?: summary
            // A missing ok key counts as failure just like ok false, because only a JSON true
            // passes.
            if (exec.outcome != null || exec.content["ok"] != JsonPrimitive(true)) {
                // The tool's error string, if any, becomes both the divergence text suffix and the
                // errorCode.
                val dispatchCode = (exec.content["error"] as? JsonPrimitive)?.contentOrNull
                return diverged(
                    i,
                    step,
                    choice,
                    changedRoute,
                    updatedSteps,
                    "the action failed" + dispatchCode?.let { ": $it" }.orEmpty(),
                    failureSummary,
                    // The step counts as run when there is an outcome or the code is not a pre-execution refusal.
                    executed = exec.outcome != null || dispatchCode !in NOT_EXECUTED,
                    errorCode = dispatchCode,
                )
            }
            // Empty when no screen was seen, so the after-texts condition below can then never be
            // met.
            val afterTexts = seen?.elements?.map { it.name.trim() }?.toSet() ?: emptySet()
            // Without a reported change, verification match or a page-opening write,
            // at least one expected text must be visible after the action.
            val shouldCheckAfter = exec.content["changed"] != JsonPrimitive(true) &&
                exec.content["verification"] != JsonPrimitive("match") &&
                (!effectiveChange || verb !in OPENS) &&
                step.after.texts.none { it in afterTexts }
            // Example: a Tap whose content has no changed or verification entry, with expected
            // after-texts ["Sent"] and no "Sent" on screen, diverges with executed true. An empty
            // expected list makes none() true, so such a step passes only through one of the first
            // three conditions.
            if (shouldCheckAfter) {
                return diverged(
                    i,
                    step,
                    choice,
                    changedRoute,
                    updatedSteps,
                    "no expected change after the action",
                    failureSummary,
                    executed = true,
                )
            }
            // The target's own label is kept out of the fresh anchors, so the element being acted
            // on is not learned as a sign of the page.
            val updatedBefore = step.before.hotUpdated(
                beforeTexts,
                RouteAnchors.texts(before).filter { it != target?.name?.trim() },
            )
            // After-anchors are only updated when a screen was seen; otherwise the recorded ones
            // stay.
            val updatedAfter = seen?.let {
                step.after.hotUpdated(afterTexts, RouteAnchors.texts(it))
            } ?: step.after
            var updatedTarget = step.target
            // Only counted when a heal happened and both the recorded selector and the resolved
            // element exist.
            if (didHeal && target != null && step.target != null) {
                healedStepCount++
                updatedTarget = if (SLOT.containsMatchIn(step.target.name)) {
                    // A slotted name is filled anew on each run, so only role, id and geometry are updated.
                    step.target.copy(
                        role = target.role,
                        resourceId = target.resourceId,
                        bounds = target.bounds,
                    )
                } else {
                    // A plain name is rebuilt as a whole selector from the current screen, so the
                    // next replay can match it directly.
                    RouteAnchors.selector(before, target)
                }
            }
            // Compared with equals, so a step is rewritten and the route marked changed only when
            // something actually differs.
            if (updatedBefore != step.before ||
                updatedAfter != step.after ||
                updatedTarget != step.target
            ) {
                updatedSteps[i] =
                    step.copy(target = updatedTarget, before = updatedBefore, after = updatedAfter)
                changedRoute = true
            }
            // Becomes prevSnap for the next step's healing.
            lastSeen = seen ?: before
            // A healed step's event text carries the heal reason, for example
            // "[healed:edge_semantic]".
            val what = describe(step, choice.slots).let { if (didHeal) "$it [healed:${healed?.reason}]" else it }
            emitReplay(choice, steps.size, i, true, what)
        }
        persistRouteIfChanged(choice.route, updatedSteps, changedRoute)
        return ReplayOutcome.Completed(steps.size)
    }

    /** Stores the rewritten route; does nothing when no step changed. */
    private fun persistRouteIfChanged(
        route: Route,
        steps: List<RouteStep>,
        changedRoute: Boolean,
    ) {
        // With no changed step, lastHealedRoute stays null from the reset in run and nothing is
        // stored.
        if (!changedRoute) return
        // Copies the step list so later edits to the mutable list cannot reach the stored route,
        // and stamps it as used now.
        val healedRoute = route.copy(steps = steps.toList(), lastUsedMs = clock())
        lastHealedRoute = healedRoute
        // lastHealedRoute is set even when no store is configured.
        routeStore?.put(healedRoute)
    }

    private fun emitReplay(
        choice: RouteChoice,
        total: Int,
        i: Int,
        ok: Boolean,
        what: String,
    ) {
        // Step numbers in the event are 1-based, and the description goes through Redactor before
        // leaving the replayer.
        emit(
            RunEvent.Replay(
                clock(),
                choice.route.id,
                i + 1,
                total,
                ok,
                Redactor.text(what),
            ),
        )
    }

    /**
     * executed defaults to false because most divergences happen before the call is sent. The
     * total passed to emitReplay is the size of the updated list, which always equals the route's
     * step count.
     */
    private fun diverged(
        i: Int,
        step: RouteStep,
        choice: RouteChoice,
        changedRoute: Boolean,
        steps: List<RouteStep>,
        why: String,
        screenSummary: String,
        executed: Boolean = false,
        errorCode: String? = null,
    ): ReplayOutcome {
        persistRouteIfChanged(choice.route, steps, changedRoute)
        emitReplay(choice, steps.size, i, false, why)
        return ReplayOutcome.Diverged(
            i,
            describe(step, choice.slots) + " ($why)",
            screenSummary,
            executed,
            errorCode,
        )
    }

    /**
     * Null both for a missing key and for a non-primitive or JSON null value.
     */
    private fun arg(args: JsonObject, key: String): String? =
        (args[key] as? JsonPrimitive)?.contentOrNull

    /** Reads a fresh snapshot of the current screen through the list-elements tool; null on failure. */
    private suspend fun read(): ScreenSnapshot? = try {
        // A missing list tool name throws here and is caught below like any other read failure.
        val listName = tools.index.nameOf(Verb.ListElements, tools.surface)!!
        val out = tools.executeRead(
            Part.ToolCall("replay-read-${++seq}", listName, "{}"),
            0,
        )
        // No snapshot id in the tool output yields null, which run treats as an unreadable screen.
        val snapshotId = (out.content["snapshotId"] as? JsonPrimitive)?.contentOrNull
        snapshotId?.let {
            tools.interfaces.snapshotFor(
                tools.declared(listName),
                JsonObject(mapOf("snapshotId" to JsonPrimitive(it))),
            )
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not turned into a null snapshot.
        throw e
    } catch (e: Exception) {
        null
    }

    /**
     * Builds the call arguments of [step]: drops the recorded ref, target and snapshot id and
     * fills the {N} slots of string values. Null when a slot cannot be filled or a non-string
     * value still contains a slot.
     */
    private fun build(step: RouteStep, slots: List<String>): JsonObject? {
        // Unparseable JSON or a non-object value makes the step unbuildable, and run diverges with
        // the slot message.
        val obj = try {
            Json.parseToJsonElement(step.argsJson) as? JsonObject
        } catch (e: Exception) {
            null
        } ?: return null
        val out = LinkedHashMap<String, JsonElement>()
        for ((key, value) in obj) {
            // These keys belong to the recording's snapshot; run adds the current ref and snapshot
            // id once the target is resolved.
            if (key == "snapshotId" || key == "target" || key == "ref") continue
            out[key] = if (value is JsonPrimitive && value.isString) {
                // A string with a missing slot ends the whole build with null, through a return
                // from inside the expression.
                JsonPrimitive(fill(value.content, slots) ?: return null)
            } else if (SLOT.containsMatchIn(value.toString())) {
                return null
            } else {
                value
            }
        }
        return JsonObject(out)
    }

    /**
     * healed is false for every direct match path and true for healInPlace and the edge port.
     */
    private data class TargetResolution(
        val element: UiElement,
        val healed: Boolean,
        /** How the target was healed; null when it was found directly. */
        val reason: String? = null,
    )

    /**
     * Finds the element for [sel] on [snapshot]: exact match first, then with badges stripped,
     * then by role and name near the recorded bounds, then by scored in-place healing and
     * finally through the [edgePort].
     */
    private suspend fun findOrHeal(
        snapshot: ScreenSnapshot,
        prevSnap: ScreenSnapshot?,
        matchSnapshotId: String,
        sel: Selector,
        slots: List<String>,
    ): TargetResolution? {
        /**
         * Requires four bounds on the candidate; callers only use it after checking that the
         * selector has four bounds. Centers 90 apart horizontally and 120 vertically are exactly
         * 150 apart and still count as near.
         */
        fun near(element: UiElement): Boolean =
            element.bounds.size == 4 &&
                hypot(cx(element.bounds) - cx(sel.bounds), cy(element.bounds) - cy(sel.bounds)) <= NEAR

        /**
         * A name whose slot cannot be filled gives null, which run reports as a target that is not
         * unique or not found.
         */
        val matchName = fill(sel.name, slots) ?: return null

        val elements = snapshot.elements
        /**
         * An empty name matches any name, so only role and resource id decide.
         */
        val strict = elements.filter {
            it.role == sel.role &&
                it.resourceId == sel.resourceId &&
                (matchName.isEmpty() || it.name.trim() == matchName)
        }
        if (strict.size == 1) return TargetResolution(strict.single(), healed = false)
        if (strict.isNotEmpty()) {
            // Several matches: take the recorded ordinal only if it is the single one near the recorded bounds.
            if (!sel.uniqueAtRecord && sel.bounds.size == 4) {
                // The ordinal indexes the strict matches in snapshot order; the element there must
                // also be the only near match.
                val byOrdinal = strict.getOrNull(sel.ordinal)?.takeIf { near(it) }
                if (byOrdinal != null && strict.count { near(it) } == 1) {
                    return TargetResolution(byOrdinal, healed = false)
                }
            }
            // A target that was unique when recorded but is now ambiguous is given up at once,
            // with no healing attempt.
            if (sel.uniqueAtRecord) return null
        }

        if (matchName.isNotEmpty()) {
            // Badge stripping lets "Inbox (3)" match a recorded "Inbox 12", since both reduce to
            // "Inbox".
            val targetShown = stripDynamicBadge(matchName)
            val badged = elements.filter {
                it.role == sel.role &&
                    it.resourceId == sel.resourceId &&
                    stripDynamicBadge(it.name.trim()) == targetShown
            }
            if (badged.size == 1) return TargetResolution(badged.single(), healed = false)
            if (badged.isNotEmpty() && sel.bounds.size == 4) {
                val nearby = badged.filter { near(it) }
                if (nearby.size == 1) return TargetResolution(nearby.single(), healed = false)
            }
        }

        // Resource id ignored: same role and name, unique near the recorded bounds.
        if (matchName.isNotEmpty() && sel.bounds.size == 4) {
            // Catches a resource id that changed while role, label and position stayed.
            val nearby = elements
                .filter {
                    it.role == sel.role &&
                        (
                            it.name.trim() == matchName ||
                                stripDynamicBadge(it.name.trim()) == stripDynamicBadge(matchName)
                            )
                }
                .filter { near(it) }
            if (nearby.size == 1) return TargetResolution(nearby.single(), healed = false)
        }

        /**
         * Only reached when none of the direct matches gave a single element.
         */
        healInPlace(snapshot, prevSnap, matchSnapshotId, sel, matchName)?.let { return it }

        /**
         * The edge port needs a name to compare with, so unnamed targets stop here.
         */
        if (!edgePort.isReady || matchName.isEmpty()) return null
        val hasBounds = sel.bounds.size == 4
        /**
         * Elements that are neither clickable nor labelled are never offered to the port.
         */
        val visible = elements.filter { it.clickable || it.name.trim().isNotEmpty() }
        /**
         * Offers at most 8 candidates: nearest to the recorded center first when bounds exist,
         * else in snapshot order. Elements without four bounds sort last.
         */
        val candidates = (
            if (hasBounds) {
                visible.sortedBy {
                    if (it.bounds.size == 4) {
                        hypot(cx(it.bounds) - cx(sel.bounds), cy(it.bounds) - cy(sel.bounds))
                    } else {
                        Double.MAX_VALUE
                    }
                }
            } else {
                visible
            }
            )
            .take(8)
            .map {
                EdgeDecisionPort.EdgeCandidate(it.ref, it.role, it.name.trim(), it.bounds.toIntArray())
            }
        if (candidates.isEmpty()) return null
        /**
         * 0.88 is the minimum match confidence passed to the port; a null answer means no match.
         */
        val ref = edgePort.matchReplayCandidate(sel.role, matchName, candidates, 0.88f) ?: return null
        /**
         * A ref the port returns that is not on this snapshot is treated as no match.
         */
        val element = snapshot.elements.firstOrNull { it.ref == ref } ?: return null
        return TargetResolution(element, true, "edge_semantic")
    }

    /**
     * Scores the elements of [snapshot] by text, geometry, resource id and role similarity to
     * [sel] and returns the best one when it reaches its minimum score and leads the runner-up
     * by [HEAL_MIN_MARGIN].
     */
    private fun healInPlace(
        snapshot: ScreenSnapshot,
        prevSnap: ScreenSnapshot?,
        stabilizerSnapshotId: String,
        sel: Selector,
        targetName: String,
    ): TargetResolution? {
        data class Scored(
            val index: Int,
            val element: UiElement,
            val score: Double,
            val minScore: Double,
        )

        if (snapshot.elements.isEmpty()) return null
        // Shorter screen side, at least 1, passed to relocate as its distance scale.
        val scale = max(1, min(snapshot.width, snapshot.height))
        val locators = buildLocators(snapshot)
        // Index the target of the previous screen was relocated to on this one, if any.
        val relocated: Int? = if (prevSnap != null && prevSnap.packageName == snapshot.packageName) {
            val prevLocators = buildLocators(prevSnap)
            // Picks the first element on the previous screen that fits the strict match rules,
            // even if several do.
            val prevIndex = prevSnap.elements.indexOfFirst {
                it.role == sel.role &&
                    it.resourceId == sel.resourceId &&
                    (targetName.isEmpty() || it.name.trim() == targetName)
            }
            if (prevIndex >= 0) {
                (relocate(prevLocators[prevIndex], prevLocators, locators, scale) as? Relocation.Found)?.index
            } else {
                null
            }
        } else {
            null
        }
        val targetShown = stripDynamicBadge(targetName)
        // Used only when its id equals the id run got from stabilizer.next for this step.
        val latest = stabilizer.latest
        // Whether each ref of the model's latest snapshot still resolves to the current element.
        val stableRefs: Map<String, Boolean> = if (latest != null && latest.snapshotId == stabilizerSnapshotId) {
            // Keyed by the toPort values, which are then looked up by element.ref, mapping each to
            // whether its key still resolves as current.
            latest.toPort.entries.associate { (key, value) ->
                value to (stabilizer.resolve(key, stabilizerSnapshotId) is Resolved.Current)
            }
        } else {
            emptyMap()
        }
        // Elements neither role-compatible nor sharing the recorded resource id are dropped. When
        // both resource ids are null they count as equal, so such elements stay whatever their
        // role.
        val scored = snapshot.elements.mapIndexedNotNull { index, element ->
            val roleCompatible = element.role == sel.role ||
                (sel.role in CLICKABLE_ROLES && (element.clickable || element.role in CLICKABLE_ROLES)) ||
                (sel.role in EDITABLE_ROLES && element.editable)
            if (!roleCompatible && element.resourceId != sel.resourceId) return@mapIndexedNotNull null
            // Unlabelled fields are compared by placeholder, so an empty input can still match a
            // recorded hint-like name.
            val shown = element.name.trim().ifEmpty { element.placeholder?.trim() ?: "" }
            val textMatch = textSimilarity(targetShown, stripDynamicBadge(shown))
            val geometryMatch = geometricSimilarity(sel.bounds, element.bounds)
            val idMatch = resourceIdSimilarity(sel.resourceId, element.resourceId)
            val roleMatch = when {
                element.role == sel.role -> 1.0
                roleCompatible -> 0.55
                else -> 0.0
            }
            // The relocation bonus takes precedence over the stable-ref bonus; an element never
            // gets both.
            val bonus = when {
                relocated == index -> 0.15
                stableRefs[element.ref] == true && (textMatch >= 0.5 || idMatch >= 0.7) -> 0.08
                else -> 0.0
            }
            // The named weights sum to 1.0 before the bonus. Example: text 0.8, geometry 0.5, id 0
            // and exact role give 0.36 + 0.15 + 0 + 0.1 = 0.61, which clears 0.5.
            if (targetShown.isNotEmpty()) {
                if (textMatch >= 0.4 || idMatch >= 0.7) {
                    Scored(
                        index,
                        element,
                        textMatch * 0.45 + geometryMatch * 0.3 + idMatch * 0.15 + roleMatch * 0.1 + bonus,
                        HEAL_MIN_SCORE_NAMED,
                    )
                } else {
                    null
                }
            } else if (idMatch >= 0.7 || (element.role == sel.role && geometryMatch >= 0.75)) {
                // The unnamed weights also sum to 1.0. Only elements with a strong id match, or
                // the same role at a close position, are scored at all.
                Scored(
                    index,
                    element,
                    idMatch * 0.45 + geometryMatch * 0.4 + roleMatch * 0.15 + bonus,
                    HEAL_MIN_SCORE_UNNAMED,
                )
            } else {
                null
            }
        }
        val ranked = scored.sortedByDescending { it.score }
        // Each candidate carries its own bar, named or unnamed, and only the best one is tested
        // against it.
        val top = ranked.firstOrNull()?.takeIf { it.score >= it.minScore } ?: return null
        val runnerUp = ranked.getOrNull(1)
        // Example: 0.61 against a runner-up of 0.55 leads by only 0.06, so nothing is healed.
        if (runnerUp != null && top.score - runnerUp.score < HEAL_MIN_MARGIN) return null
        // The reason records the winning score with two decimals, for example
        // "ref_geo_text(0.61)".
        return TargetResolution(top.element, true, "ref_geo_text(${"%.2f".format(top.score)})")
    }

    /**
     * Yields one locator per element in snapshot order, so list indices line up with
     * snapshot.elements as relocate and healInPlace require.
     */
    private fun buildLocators(snapshot: ScreenSnapshot): List<ElementLocator> {
        // Only scrollables with four bounds can contain another element.
        val scrollables = snapshot.elements.filter { it.scrollable && it.bounds.size == 4 }
        // Holds the last non-blank name seen earlier in snapshot order; the first element gets
        // null, and an element's own name is never its label.
        var lastLabel: String? = null
        return snapshot.elements.map { element ->
            val x = normalize(element.centerX, snapshot.width)
            val y = normalize(element.centerY, snapshot.height)
            // An element counts as inside a scrollable when its normalized center falls within
            // another scrollable's bounds.
            val inScrollable = scrollables.any {
                it !== element &&
                    x in it.bounds[0]..it.bounds[2] &&
                    y in it.bounds[1]..it.bounds[3]
            }
            val locator = ElementLocator(
                element.role,
                element.name,
                element.resourceId,
                element.centerX,
                element.centerY,
                lastLabel,
                element.hint,
                inScrollable,
            )
            if (!element.name.isBlank()) lastLabel = element.name
            locator
        }
    }

    /** Case-insensitive similarity from containment, bigram overlap and edit distance. */
    private fun textSimilarity(a: String, b: String): Double {
        // Two empty strings count as identical; exactly one empty counts as unrelated.
        if (a.isEmpty() && b.isEmpty()) return 1.0
        if (a.isEmpty() || b.isEmpty()) return 0.0
        val x = a.lowercase(Locale.ROOT)
        val y = b.lowercase(Locale.ROOT)
        if (x == y) return 1.0
        val shorter = min(x.length, y.length)
        val longer = max(x.length, y.length)
        // Containment scores between 0.65 and just under 0.95. Example: "send" in "send now" gives
        // 4/8 × 0.3 + 0.65 = 0.8. At least two characters are needed, so a single letter never
        // counts as contained.
        if (shorter >= 2 && (y.contains(x) || x.contains(y))) {
            return shorter.toDouble() / longer * 0.3 + 0.65
        }
        val xBigrams = x.windowed(2).toSet()
        val yBigrams = y.windowed(2).toSet()
        // Example "mail" against "mall": shared bigram {ma} over union {ma, ai, il, al, ll} gives
        // 0.2. Edit distance 1 over length 4 gives 0.75, so the result is 0.1 + 0.375 = 0.475.
        val overlap = if (xBigrams.isNotEmpty() && yBigrams.isNotEmpty()) {
            (xBigrams intersect yBigrams).size.toDouble() / (xBigrams union yBigrams).size
        } else {
            0.0
        }
        return overlap * 0.5 + (1.0 - levenshtein(x, y).toDouble() / longer) * 0.5
    }

    /**
     * Keeps a single row; diagonal carries the previous row's value at j-1. Matching characters
     * copy it unchanged, others take the cheapest neighbour plus one. Uses time proportional to
     * |a|·|b| and space to |b|.
     */
    private fun levenshtein(a: String, b: String): Int {
        val row = IntArray(b.length + 1) { it }
        for (i in 1..a.length) {
            var diagonal = row[0]
            row[0] = i
            for (j in 1..b.length) {
                val above = row[j]
                if (a[i - 1] != b[j - 1]) {
                    diagonal = min(diagonal, min(row[j], row[j - 1])) + 1
                }
                row[j] = diagonal
                diagonal = above
            }
        }
        return row[b.length]
    }

    /** Half intersection over union, half center distance decaying with [GEO_DECAY_SCALE]. */
    private fun geometricSimilarity(a: List<Int>, b: List<Int>): Double {
        // Bounds are read as left, top, right, bottom. Identical boxes score 1.0; non-overlapping
        // boxes whose centers are 260 apart score 0.5 × e^-1, about 0.18.
        if (a.size != 4 || b.size != 4) return 0.0
        val left = max(a[0], b[0])
        val top = max(a[1], b[1])
        val right = min(a[2], b[2])
        val bottom = min(a[3], b[3])
        // Long arithmetic keeps large boxes from overflowing the area products.
        val intersection = max(0, right - left).toLong() * max(0, bottom - top)
        // Widths and heights are clamped to at least 1, so zero-size boxes still give a positive
        // union.
        val union = max(1, a[2] - a[0]).toLong() * max(1, a[3] - a[1]) +
            max(1, b[2] - b[0]).toLong() * max(1, b[3] - b[1]) - intersection
        val iou = if (union <= 0L) 0.0 else intersection.toDouble() / union
        return iou * 0.5 + exp(-hypot(cx(b) - cx(a), cy(b) - cy(a)) / GEO_DECAY_SCALE) * 0.5
    }

    /**
     * Example: "a:id/send_button" against "b:id/send_button" shares the part after the slash and
     * scores 0.75. A recorded "send" inside "send_button" scores 0.45; names under four characters
     * never get partial credit.
     */
    private fun resourceIdSimilarity(recorded: String?, current: String?): Double {
        if (recorded.isNullOrBlank() || current.isNullOrBlank()) return 0.0
        if (recorded == current) return 1.0
        val recordedName = recorded.substringAfterLast('/')
        val currentName = current.substringAfterLast('/')
        if (recordedName.isNotEmpty() && recordedName == currentName) return 0.75
        if (recordedName.length >= 4 &&
            (currentName.contains(recordedName) || recordedName.contains(currentName))
        ) {
            return 0.45
        }
        return 0.0
    }

    /** Removes bracketed counters, trailing numbers and middle dots from a label. */
    private fun stripDynamicBadge(text: String): String =
        Regex("\\s*\\d+\\+?$")
            .replace(Regex("[\\(\\[\uff08]\\s*\\d+\\s*[\\)\\]\uff09]").replace(text, ""), "")
            .replace("\u00b7", "")
            .trim()

    private fun cx(b: List<Int>): Double = (b[0] + b[2]) / 2.0

    private fun cy(b: List<Int>): Double = (b[1] + b[3]) / 2.0

    /**
     * Lists at most 8 distinct non-empty names, in snapshot order, after the package.
     */
    private fun summary(s: ScreenSnapshot): String {
        val app = s.packageName ?: "unknown app"
        return app + ": " + s.elements.map { it.name.trim() }.filter { it.isNotEmpty() }.distinct()
            .take(8).joinToString(", ")
    }

    /**
     * Sink failures other than cancellation are swallowed, so a broken event sink never stops a
     * replay.
     */
    private fun emit(e: RunEvent) {
        try {
            sink.event(e)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }

    companion object {
        /**
         * Center distance at which the geometric distance term falls to 1/e of its maximum.
         */
        private const val GEO_DECAY_SCALE = 260.0

        /** Minimum lead of the best heal candidate over the runner-up. */
        private const val HEAL_MIN_MARGIN = 0.08

        /**
         * Bar for a target with a name, where text similarity carries the largest weight.
         */
        private const val HEAL_MIN_SCORE_NAMED = 0.5

        /**
         * Higher than the named bar because, without text, only id, geometry and role support the
         * match.
         */
        private const val HEAL_MIN_SCORE_UNNAMED = 0.58

        /** Maximum distance between centers for an element to count as at the recorded position. */
        private const val NEAR = 150.0

        /**
         * Used as the screen summary whenever the screen is protected, in place of its element
         * names.
         */
        private const val PROTECTED_SEEN = "a protected page"

        /** Error codes for which the tool call did not act. */
        private val NOT_EXECUTED =
            setOf(
                "invalid_arguments", "unknown_tool", "invalid_link", "link_unresolved",
                "ref_expired", "app_in_use_by_other_task", "app_wait_would_deadlock",
                "app_wait_timed_out", "app_in_use_by_user",
                "app_not_found", "no_app_open",
                "confirmation_required", "batch_stopped",
            )

        /**
         * Holds both short role names and widget class names, so either spelling counts as
         * compatible.
         */
        private val CLICKABLE_ROLES =
            setOf(
                "button", "text", "view", "image", "tab", "checkbox", "switch", "radio",
                "Button", "TextView", "ImageView", "ImageButton",
            )

        /**
         * Same two spellings as the clickable set; an element flagged editable also counts as
         * compatible.
         */
        private val EDITABLE_ROLES = setOf("edit", "input", "EditText")

        /**
         * Group 1 is the slot number; it is 1-based in fill.
         */
        private val SLOT = Regex("""\{(\d+)\}""")

        /** Replaces each {N} in [s] with slot N (1-based); null when a slot is missing. */
        internal fun fill(s: String, slots: List<String>): String? {
            // The replace lambda must return a string, so a missing slot is marked here and the
            // partly filled text is discarded. Example: "Hi {2}" with ["a"] gives null, and with
            // ["a","b"] gives "Hi b"; {0} is always missing.
            var missing = false
            val filled = SLOT.replace(s) { m ->
                slots.getOrNull(m.groupValues[1].toInt() - 1) ?: run {
                    missing = true
                    ""
                }
            }
            return if (missing) null else filled
        }

        /**
         * Joins the filled target name, any typed text, package, direction and key with spaces
         * after the tool name. Example: a target named "{1}" with slots ["Alice"] gives the tool
         * name followed by 「Alice」. A part whose fill fails is left out, and unparseable arguments
         * leave only the target part.
         */
        fun describe(step: RouteStep, slots: List<String>): String {
            val args = try {
                Json.parseToJsonElement(step.argsJson) as? JsonObject
            } catch (e: Exception) {
                null
            }
            val parts = listOfNotNull(
                step.target?.name?.let { fill(it, slots) }?.takeIf { it.isNotEmpty() }?.let { "\u300c$it\u300d" },
                (args?.get("text") as? JsonPrimitive)?.contentOrNull?.let { fill(it, slots) }
                    ?.let { "type \u300c$it\u300d" },
                (args?.get("package") as? JsonPrimitive)?.contentOrNull,
                (args?.get("direction") as? JsonPrimitive)?.contentOrNull,
                (args?.get("key") as? JsonPrimitive)?.contentOrNull,
            ).joinToString(" ")
            return if (parts.isEmpty()) step.tool else "${step.tool} $parts"
        }
    }
}
