package com.dradedex.agent.core.tool

import com.dradedex.agent.core.uistate.WritePacer

import com.dradedex.agent.core.capability.Capability
import com.dradedex.agent.core.capability.Paced
import com.dradedex.agent.core.capability.PromptEnv
import com.dradedex.agent.core.capability.PromptSections
import com.dradedex.agent.core.guard.OffScreenGuard
import com.dradedex.agent.core.model.Part
import com.dradedex.agent.core.model.ToolSpec
import com.dradedex.agent.core.observation.Observation
import com.dradedex.agent.core.userscreen.UserScreen
import com.dradedex.agent.core.visual.Recall
import com.dradedex.agent.core.visual.Shots
import java.util.Base64
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.JsonObject

/**
 * The tools of one run, dispatched by name. It owns the run's [ctx], resolves former names
 * through the legacy tables, checks each call's arguments against the tool's definition (a wrong
 * argument goes back to the model as `invalid_arguments`, an unknown name as `unknown_tool`) and
 * runs the tool inside its surface's lifecycle.
 */
class ToolDispatcher(
    val capabilities: List<Capability>,
    tools: List<AgentTool>,
    private val sections: List<PromptSections>,
    config: ToolConfig,
    /** Puts the run's surfaces on the context and returns the layer over them. */
    attach: (ToolContext) -> SurfaceLayer,
    formerPrefix: Map<String, String>,
    renamed: Map<String, String>,
    retired: Map<String, String>,
    moved: Map<String, List<String>>,
) {
    /** What a screen looks like now, as the model is shown it. */
    data class Glance(
        val content: JsonObject,
        val image: ByteArray?,
        val imageId: Int,
        val observations: List<Observation>,
    )

    internal val legacy = LegacyNames(ToolIndex(tools), formerPrefix, renamed, retired, moved)

    /** The run's tools; former names resolve to their current tool. */
    val index: ToolIndex = ToolIndex(tools) { legacy.resolve(it) }

    val ctx: ToolContext = ToolContext(
        config, EvidenceLog(), index, capabilities.firstNotNullOfOrNull { it.scripts }, Shots(),
    )

    init {
        capabilities.forEach { it.onTaskStart(ctx) }
    }

    private val layer: SurfaceLayer = attach(ctx)

    /** One pass for the reads the dispatcher runs itself. */
    private val readPass = ActionPass()

    /** Sites with an outward action under way. */
    private val outward = mutableSetOf<String>()

    /** The surface the latest screen tool acted on. */
    val surface: String get() = layer.current

    val inlineScreen: Boolean get() = ctx.config.inlineScreen

    /** Whether the targets of routable actions are captured for the record. */
    var captureTargets: Boolean
        get() = layer.captureTargets
        set(v) { layer.captureTargets = v }

    /** The tool called [name] (under its current or a former name), if the run has it. */
    fun declared(name: String): AgentTool? = index[name]

    fun verb(name: String?): Verb = index.verb(name)

    /** The surface the tool [name] acts on; the current one for a name no tool answers to. */
    fun surfaceOf(name: String): String = declared(name)?.let(layer::surfaceOf) ?: layer.current

    fun declaredRisk(name: String): Risk? = declared(name)?.risk

    fun composite(name: String): Boolean = declared(name)?.composite == true

    fun offScreen(name: String): Boolean = declared(name)?.offScreen == true

    fun writesScreen(name: String): Boolean = declared(name)?.writesScreen == true

    /** The definitions of the tools offered now, as the model is given them. */
    fun definitions(): List<ToolSpec> =
        index.tools.filter { it.offered(ctx) }.map { it.def(ctx).spec() }

    /** The names of the tools offered now that may run as steps of a batch. */
    fun batchable(): List<String> = index.tools.filter { it.batchable && it.offered(ctx) }.map { it.name }

    /** The prompt sections of the run, chosen from [env]. */
    fun sections(env: PromptEnv): List<String> = sections.flatMap { it.sections(env) }

    /**
     * The facts the run's sections are chosen from, out of the [known] tool names: the tools offered
     * now (with do_steps when [batch] steps are on and a batchable one is), the opened capabilities
     * and their screens.
     */
    fun promptEnv(known: Set<String>, batch: Boolean): PromptEnv {
        val offered = index.tools.filter { it.offered(ctx) }
        val screens = capabilities.count { it.surface != null }
        return PromptEnv(
            offered.map { it.def(ctx).name }.toSet() + listOfNotNull("do_steps".takeIf { batch && offered.any { it.batchable } }),
            known, capabilities.map { it.id }.toSet(), screens, screens, inlineScreen,
        )
    }

    /** The guard of the run's off-screen actions: the first capability that has one. */
    fun offScreenGuard(): OffScreenGuard? = capabilities.firstNotNullOfOrNull { it.guard() }

    fun misaimed(name: String, args: JsonObject): ToolExecution? =
        declared(name)?.let { layer.misaimed(it, args, index) }

    fun portRecord(name: String, args: JsonObject): JsonObject? =
        declared(name)?.let { layer.portRecord(it, args) }

    /** Turns to the surface the call [name] with [args] is aimed at, if it names one. */
    fun aim(name: String, args: JsonObject) {
        declared(name)?.aimAt(args)?.let(layer::enter)
    }

    fun release(succeeded: Boolean) = layer.leave(succeeded)

    /** The current screen's picture and its screenshot id, or null when there is none. */
    suspend fun imageNow(): Pair<ByteArray, Int>? =
        runCatching { layer.imageNow() }.onFailure { if (it is CancellationException) throw it }.getOrNull()

    /** A picture for the model. */
    fun modelImage(png: ByteArray, id: Int): Part =
        Part.Image(Base64.getEncoder().encodeToString(png), screenshotId = id)

    suspend fun visibleText(): List<String> = layer.visibleText()

    suspend fun settle(timeoutMs: Long) = layer.settle(timeoutMs)

    suspend fun waitUntil(until: Until, clock: () -> Long, interrupted: () -> Boolean): UntilOutcome =
        layer.waitUntil(until, clock, interrupted)

    fun setVisibleObservations(ids: Set<String>) = layer.setVisible(ids)

    /** A mark of the changes saved so far, taken before a tool runs. */
    fun ledgerMark(): Int = ctx.getSavedChanges().size

    /** Keeps a screen the user showed, so later steps can look at it again. */
    fun noteUserScreen(screen: UserScreen) {
        ctx.shots.remember(Recall(ctx.shots.next(), ctx.currentStep, screen.packageName, screen.png, screen.app))
    }

    /** Whether a link may be opened again: it was opened by this run before. */
    fun linkAllowed(action: String?, uri: String?, pkg: String?): Boolean =
        (action ?: uri ?: "") to (pkg ?: "") in ctx.allowedLinks

    /**
     * Before a screen write: the pacing wait already spent on the context, plus what the pacer of
     * the tool's screen waits and scrolls now; no stop.
     */
    suspend fun beforeWrite(name: String, outward: Boolean): Paced {
        val waited = ctx.pacedWaitMs
        ctx.pacedWaitMs = 0L
        val pacers: Map<String, WritePacer>? = ctx[WritePacer.KEY]
        val paced = declared(name)?.let(layer::surfaceOf)?.let { pacers?.get(it) }?.beforeWrite() ?: Paced.NONE
        return paced.copy(waitMs = waited + paced.waitMs)
    }

    /** After a screen write: an opened app is noted on the context. */
    fun afterWrite(name: String, content: JsonObject) {
        if (declared(name)?.entry == Entry.Opens && placeOf(content) != null) ctx.appOpened = true
    }

    fun outwardStart(site: String) {
        synchronized(outward) { outward += site }
    }

    fun outwardEnd(site: String, delivered: Boolean) {
        synchronized(outward) { outward -= site }
    }

    /** Runs the call [call] as step [step]; [pass] is the executor's proof that the call went through it. */
    suspend fun execute(call: Part.ToolCall, pass: ActionPass, step: Int, sub: SubActions?): ToolExecution {
        val tool = declared(call.name)?.takeIf { it.available(ctx) }
            ?: return unknownTool(call.name, legacy.retiredAdvice(call.name))
        ctx.callId = call.id
        ctx.currentStep = step
        ctx.evidence.step = step
        ctx.sub = sub
        val o = parseArgs(call.argsJson)
        val r = try {
            val args = Args(tool.def(ctx), o)
            layer.around(tool, o, inlineScreen) { tool.execute(args, ctx) }
        } catch (e: ArgError) {
            return invalidArguments(e)
        }
        (r.observations + tool.observations(o, r, ctx.evidence)).forEach { ctx.evidence.observe(it) }
        if (tool.logged) {
            ctx.evidence.logAction(tool.label ?: tool.name, tool.name, tool.logTarget(o, r, ctx), tool.logTyped(o, r), r, tool.wideTarget)
        }
        return r
    }

    /** Runs a read-only call outside the executor, e.g. a screen read for a batch or a replay. */
    suspend fun executeRead(call: Part.ToolCall, step: Int): ToolExecution =
        execute(call, readPass, step, null)
}
