package com.dradedex.agent.core.uistate

import com.dradedex.agent.core.prompt.Feedback
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDispatcher
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.fail
import com.dradedex.agent.core.tool.okObj
import com.dradedex.agent.core.vision.LocateRegistry
import com.dradedex.agent.core.vision.Locator
import kotlinx.serialization.json.put

/** The run's screens, put on the context by [Interfaces.attach]. */
val ToolContext.interfaces: Interfaces get() = this[Interfaces.KEY]

/** The run's screens as the dispatcher holds them. */
val ToolDispatcher.interfaces: Interfaces get() = ctx.interfaces

/** The screens the run's tools can turn to. */
val ToolContext.focus: Interfaces get() = interfaces

/** The session of the screen the current tool acts on. */
internal val ToolContext.session: ScreenSession get() = interfaces.session

/** The screen the current tool acts on. */
val ToolContext.screen: ScreenPort get() = interfaces.session.screen

/** The last snapshot read of the current screen. */
val ToolContext.lastSnapshot: ScreenSnapshot? get() = interfaces.session.lastSnapshot

/** Whether the current screen was described by sight since its located marks were cleared. */
var ToolContext.described: Boolean
    get() = interfaces.session.described
    set(v) { interfaces.session.described = v }

val ToolContext.located: LocateRegistry get() = interfaces.session.located

val ToolContext.locatedInfo: MutableMap<String, Located> get() = interfaces.session.locatedInfo

val ToolContext.locator: Locator? get() = interfaces.session.locator

/** The sessions of the run's screens, by surface id; empty before any screen is attached. */
internal fun ToolContext.getSessions(): Map<String, ScreenSession> =
    runCatching { interfaces }.getOrNull()?.sessions ?: emptyMap()

/** The latest snapshot of the current screen, or a fresh one when none was read yet. */
internal suspend fun lastOrSnapshot(ctx: ToolContext): ScreenSnapshot =
    ctx.session.lastSnapshot ?: ctx.session.snapshot()

/** A 0..999 grid coordinate in pixels of a side [size] pixels long. */
fun toPx(v: Int, size: Int): Int = (v.toLong() * size / 1000).toInt().coerceIn(0, (size - 1).coerceAtLeast(0))

/**
 * Runs [block] with the model's ref mapped to the port's ref and snapshot id; a ref the current
 * screen no longer holds answers ref_expired. A null ref (the focused field) passes as null.
 */
internal suspend fun withPortRef(
    ctx: ToolContext, ref: Pair<String, String?>?, block: suspend (Pair<String, String?>?) -> ToolExecution,
): ToolExecution {
    if (ref == null) return block(null)
    val session = ctx.session
    val stabilizer = session.stabilizer ?: return block(ref)
    val sid = ref.second ?: return block(ref)
    return when (val r = stabilizer.resolve(ref.first, sid)) {
        is Resolved.Current -> block(r.portRef to r.portSnapshotId)
        Resolved.Stale -> fail("ref_expired", Feedback["ref_expired"])
    }
}

/** [withPortRef] for a ref given with its snapshot id. */
@JvmName("withModelRef")
internal suspend fun ToolContext.withPortRef(
    ref: Pair<String, String>, block: suspend (Pair<String, String>) -> ToolExecution,
): ToolExecution = withPortRef(this, ref) { r -> block(r!!.first to (r.second ?: ref.second)) }

/**
 * The tool answer of a port's action: ok with what the port knew, or the failure's code. An action
 * that ran marks the model's interface stale.
 */
internal fun action(ctx: ToolContext, r: ActionResult): ToolExecution = when (r) {
    is ActionResult.Ok -> {
        ctx.session.movedByHana()
        ToolExecution(
            okObj {
                r.changed?.let { put("changed", it) }
                r.verification?.let { put("verification", it.wire) }
                r.opened?.let { put("opened", it.toJson()) }
                r.feedback?.let { put("feedback", it) }
                r.hint?.let { put("hint", it) }
            },
            changed = r.changed,
        )
    }
    is ActionResult.Failed -> fail(r.reason, r.feedback)
}
