package com.dradedex.agent.core.uistate

import com.dradedex.agent.core.capability.CapabilityKey
import com.dradedex.agent.core.observation.ObsKind
import com.dradedex.agent.core.replay.Anchors
import com.dradedex.agent.core.replay.RouteAnchors
import com.dradedex.agent.core.replay.Selector
import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.SurfaceLayer
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDispatcher
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.ToolIndex
import com.dradedex.agent.core.tool.Until
import com.dradedex.agent.core.tool.UntilOutcome
import com.dradedex.agent.core.tool.argStr
import com.dradedex.agent.core.tool.fail
import com.dradedex.agent.core.tool.writesScreen
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * The screens of one run: one [ScreenSession] per [Surface], the one the latest screen tool acted
 * on ([current]), and the lifecycle every tool call passes through on its surface ([around]).
 */
class Interfaces internal constructor(
    ctx: ToolContext,
    val surfaces: List<Surface>,
    stableRefs: Boolean,
) : SurfaceLayer {
    /** Text of the last screen read shown to the model; an unchanged screen adds no observation. */
    private var lastReadText = ""

    internal val sessions: Map<String, ScreenSession> = surfaces.associateTo(LinkedHashMap()) { s ->
        s.id to ScreenSession(
            s, stableRefs, ctx.config.visionEnabled, ctx.config.recordFrames, { lastReadText }, ctx.shots,
            ctx.config.vision, ctx.config.adaptiveVision,
            if (ctx.config.compactUiTree) UiTreeFormat.COMPACT else UiTreeFormat.JSON,
        )
    }

    override var current: String = surfaces.firstOrNull()?.id ?: ""
        private set

    override var captureTargets: Boolean = false

    /** Set by [skip]: the next call shows no screen after it. */
    private var skipScreen = false

    /** The screen the latest call acted on and the element it aimed at, read before it ran. */
    private var lastTarget: Pair<ScreenSnapshot, UiElement?>? = null

    /** The live surface [id], or null. */
    operator fun get(id: String): Surface? = surfaces.firstOrNull { it.id == id }

    /** The session of the current surface. */
    internal val session: ScreenSession
        get() = sessions[current] ?: error("no screen is attached to this run")

    /** The current screen without side effects, or null when there is none. */
    suspend fun peek(): ScreenSnapshot? = sessions[current]?.peek()

    /** The snapshot the call of [tool] with [args] cites, when its session still holds it. */
    internal fun snapshotFor(tool: AgentTool?, args: JsonObject): ScreenSnapshot? {
        val sid = argStr(args, "snapshotId") ?: return null
        val s = sessions[tool?.let(::surfaceOf) ?: current] ?: return null
        return s.recentSnapshots.lastOrNull { it.snapshotId == sid }
            ?: s.lastSnapshot?.takeIf { it.snapshotId == sid }
    }

    /** Checks app access on every screen: drops reads made under another access, and checks the current app when [current] is set. */
    suspend fun checkAppAccess(tool: AgentTool?, current: Boolean = false) {
        val s = sessions[tool?.let(::surfaceOf) ?: this.current] ?: return
        s.checkAppAccess(current)
    }

    /**
     * A call naming its element by visible text ("element", optionally with "role") instead of
     * ref+snapshotId: resolved on a fresh read of the tool's screen into the ref and snapshot id,
     * or failed when no element or more than one element carries that name. Null when the call
     * names no element.
     */
    internal suspend fun described(tool: AgentTool?, args: JsonObject): Described? {
        if (tool == null) return null
        val wanted = argStr(args, "element")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (argStr(args, "ref") != null) return null
        val s = sessions[surfaceOf(tool)] ?: return null
        val role = argStr(args, "role")?.trim()?.takeIf { it.isNotEmpty() }
        val snap = s.snapshot()
        val hits = snap.elements.filter { e ->
            e.name.trim().equals(wanted, ignoreCase = true) && (role == null || e.role.equals(role, ignoreCase = true))
        }
        val hit = hits.singleOrNull() ?: return Described.Failed(
            if (hits.isEmpty()) fail("element_not_found", "No element named \"$wanted\" is on the screen now; read the screen and use ref+snapshotId.")
            else fail("element_ambiguous", "${hits.size} elements are named \"$wanted\"; give its role or use ref+snapshotId."),
        )
        // The element's name stays on the call as its target, so the confirmation check reads it.
        val named = if (argStr(args, "target") == null) mapOf("target" to JsonPrimitive(hit.name)) else emptyMap()
        val resolved = JsonObject(
            args - "element" - "role" + named +
                mapOf("ref" to JsonPrimitive(hit.ref), "snapshotId" to JsonPrimitive(snap.snapshotId)),
        )
        return Described.Resolved(resolved, hit, buildJsonObject { put("element", hit.name); put("ref", hit.ref) })
    }

    /** The element the latest call aimed at, as a selector, with the anchors of the screen it was on. */
    fun lastActionTarget(): Pair<Selector, Anchors>? {
        val (snap, element) = lastTarget ?: return null
        element ?: return null
        return RouteAnchors.selector(snap, element) to RouteAnchors.before(snap, element)
    }

    /** The anchors new on [after] against the screen the latest call acted on. */
    fun anchorsAfter(after: ScreenSnapshot): Anchors = RouteAnchors.after(lastTarget?.first, after)

    /** Whether the latest call acted on protected content: a protected screen or a secret field. */
    fun lastActionProtected(): Boolean {
        val (snap, element) = lastTarget ?: return false
        return snap.protected || element?.secret == true
    }

    /** Notes what a call of [tool] with [args] aims at on [s]'s last read, before it runs. */
    private fun noteTarget(s: ScreenSession, args: JsonObject) {
        val snap = s.lastSnapshot
        lastTarget = snap?.let {
            val ref = argStr(args, "ref")
            val x = (args["x"] as? JsonPrimitive)?.intOrNull
            val y = (args["y"] as? JsonPrimitive)?.intOrNull
            val element = when {
                ref != null -> snap.elements.firstOrNull { it.ref == ref }
                x != null && y != null -> RouteAnchors.elementAt(snap, toPx(x, snap.width), toPx(y, snap.height))
                else -> null
            }
            snap to element
        }
    }

    override fun leave(succeeded: Boolean) {
        if (succeeded) sessions[current]?.saveCurrentAppState()
    }

    override fun surfaceOf(tool: AgentTool): String =
        tool.capability?.takeIf { it in sessions } ?: current

    override fun misaimed(tool: AgentTool, args: JsonObject, tools: ToolIndex): ToolExecution? {
        val sid = argStr(args, "snapshotId") ?: return null
        val aimed = surfaceOf(tool)
        if (sessions[aimed]?.owns(sid) != false) return null
        // The snapshot belongs to another screen: the call was meant for that screen's tool.
        val owner = sessions.entries.firstOrNull { it.value.owns(sid) }?.key ?: return null
        return fail("wrong_surface", "snapshotId $sid is from the $owner screen, not the $aimed screen.")
    }

    override fun portRecord(tool: AgentTool, args: JsonObject): JsonObject? {
        val s = sessions[surfaceOf(tool)] ?: return null
        val last = s.lastSnapshot ?: return null
        return buildJsonObject {
            put("surface", s.surface.id)
            put("snapshotId", last.snapshotId)
            last.packageName?.let { put("app", it) }
        }
    }

    override suspend fun mode(): String = sessions[current]?.surface?.id ?: "none"

    override fun skip() { skipScreen = true }

    override suspend fun imageNow(): Pair<ByteArray, Int> =
        session.currentFrame() ?: error("no picture of the screen")

    override suspend fun visibleText(): List<String> {
        val s = sessions[current] ?: return emptyList()
        val snap = s.peek() ?: return emptyList()
        return snap.elements.mapNotNull { e -> e.name.takeIf { it.isNotBlank() } } +
            (s.lastOcrText?.map { it.text } ?: emptyList())
    }

    override suspend fun viewNow(): ToolDispatcher.Glance =
        session.currentView() ?: error("no view of the screen")

    override suspend fun settle(timeoutMs: Long) {
        sessions[current]?.screen?.waitStable(timeoutMs)
    }

    override fun enter(id: String) {
        if (id in sessions) current = id
    }

    override suspend fun waitUntil(until: Until, clock: () -> Long, interrupted: () -> Boolean): UntilOutcome {
        val start = clock()
        val s = sessions[current] ?: return UntilOutcome(false, 0, "no_screen")
        var last: List<String>? = null
        while (true) {
            if (interrupted()) return UntilOutcome(false, clock() - start, "new_message")
            val snap = s.peek()
            val names = snap?.elements?.map { it.name } ?: emptyList()
            val text = names.joinToString("\n")
            val met = (until.appears == null || text.contains(until.appears)) &&
                (until.gone == null || !text.contains(until.gone)) &&
                (until.place == null || snap?.packageName == until.place || snap?.web?.url?.contains(until.place) == true) &&
                (!until.stable || names == last)
            if (met && (until.appears != null || until.gone != null || until.place != null || until.stable)) {
                return UntilOutcome(true, clock() - start)
            }
            last = names
            if (clock() - start >= until.timeoutMs) return UntilOutcome(false, clock() - start, "timeout")
            delay(POLL_MS)
        }
    }

    override fun setVisible(ids: Set<String>) {
        sessions.values.forEach { it.visible = ids }
    }

    override suspend fun around(
        tool: AgentTool,
        args: JsonObject,
        inlineScreen: Boolean,
        body: suspend (waitReport: Boolean) -> ToolExecution,
    ): ToolExecution {
        val id = surfaceOf(tool)
        lastTarget = null
        val s = sessions[id] ?: return body(false)
        current = id
        val skip = skipScreen.also { skipScreen = false }
        s.checkAppAccess(false)
        noteTarget(s, args)
        val probe = if (tool.reportsEffect) s.probe(argStr(args, "snapshotId")) else null
        val readsAt = s.reads
        var r = body(probe != null)
        val ok = r.content["ok"] == JsonPrimitive(true)
        if (probe != null) {
            if (ok) {
                val target = argStr(args, "ref")?.let { ref -> s.lastSnapshot?.elements?.firstOrNull { it.ref == ref } }
                r = s.withEffect(r, probe, tool.verb, readsAt, target, null, argStr(args, "text"))
            }
            s.probeDone()
        }
        if (ok && !skip && tool.showsScreenAfter && tool.writesScreen && inlineScreen) {
            r = if (s.stabilizer != null) s.withScreen(r) else s.withFrame(r)
        }
        r.observations.lastOrNull { it.kind == ObsKind.Read }?.let { lastReadText = it.text }
        return r
    }

    companion object {
        val KEY = CapabilityKey<Interfaces>("interfaces")
        private const val POLL_MS = 250L

        /** Puts the run's [surfaces] on [ctx] and returns the layer over them. */
        fun attach(ctx: ToolContext, surfaces: List<Surface>, stableRefs: Boolean): Interfaces =
            Interfaces(ctx, surfaces, stableRefs).also { ctx[KEY] = it }
    }
}
