package com.dradedex.agent.core.action

import com.dradedex.agent.core.gate.Irreversible
import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.core.record.RunSink
import com.dradedex.agent.core.tool.Verb
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.atomic.AtomicInteger

/**
 * Writes what the executor did into a run's [sink]: tool results, confirmations, saved frames and
 * other events, all stamped by [clock].
 */
class ActionRecorder(
    private val sink: RunSink,
    private val clock: () -> Long,
    /** Whether frames are saved to the sink (as media) rather than handed back inline. */
    val savesScreens: Boolean = true,
) {
    private val shots = AtomicInteger(0)

    /** Ledger marks before each change this run made, oldest first. */
    private val changeMarks = mutableListOf<Int>()

    fun now(): Long = clock()

    fun event(e: RunEvent) = sink.event(e)

    /** Records one tool result; [record] and [verb] are kept only as far as the event carries them. */
    fun result(
        step: Int,
        tool: String,
        verb: Verb?,
        content: JsonObject,
        record: JsonObject?,
        changed: Boolean?,
        shotSeq: Int?,
        durationMs: Long,
        source: String,
        callId: String?,
        waitMs: Long = 0L,
    ) {
        sink.event(
            RunEvent.ToolResult(
                atMs = now(), step = step, tool = tool, resultJson = RunEvent.clip(content.toString()),
                changed = changed, screenshotId = shotSeq, durationMs = durationMs, callId = callId,
                source = source,
            ),
        )
    }

    /** Records a confirmation [decision] about [hit]. */
    fun confirmation(hit: Irreversible, decision: String) {
        sink.event(RunEvent.Confirmation(now(), decision, hit.action.name))
    }

    /** The next shot number, without saving anything. */
    fun nextShot(): Int = shots.incrementAndGet()

    /** Saves [png] as the next shot and returns its number. */
    fun saveFrame(png: ByteArray): Int {
        val id = nextShot()
        if (savesScreens) sink.media(id, png)
        return id
    }

    /** Notes that the change ledger grew past [mark] through this run's action. */
    @Synchronized
    fun noteChange(mark: Int) {
        changeMarks += mark
    }

    /** Ledger marks noted through [noteChange]. */
    @Synchronized
    fun changes(): List<Int> = changeMarks.toList()
}
