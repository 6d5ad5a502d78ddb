package com.dradedex.agent.core.cap.sandbox

import com.dradedex.agent.core.guard.GuardVerdict
import com.dradedex.agent.core.guard.OffScreenGuard
import com.dradedex.agent.core.guard.Severity
import com.dradedex.agent.core.guard.actionSignature
import com.dradedex.agent.core.model.Part

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Guards sandbox commands: a command that keeps failing the same way first gets a warning and then a stop,
 * while a success resets the count. The commands in a task also share a time budget, summed from the
 * durations they report; once it is spent, [exhausted] refuses further sandbox commands.
 */
class SandboxGuard(private val budgetMs: Long = SANDBOX_BUDGET_MS) : OffScreenGuard {

    private var lastSignature: String? = null
    private var repeats = 0

    /** Time spent by sandbox commands, summed from the durations they report. */
    private var usedMs = 0L

    /** The latched stop verdict, set once the loop reaches the stop count. */
    override var stop: GuardVerdict? = null
        private set

    /**
     * Null for other tools, and until usedMs reaches budgetMs (1,800,000 ms by default).
     */
    override fun exhausted(tool: String): JsonObject? =
        buildJsonObject {
            put("ok", false)
            put("error", "sandbox_budget_exhausted")
            put("message", "Sandbox commands in this task have used their 30 minutes. Finish with what you have, or end_not_done.")
            put("recoverable", false)
            put("usedMs", usedMs)
        }.takeIf { tool in SANDBOX_COMMANDS && usedMs >= budgetMs }

    /**
     * Caps a sandbox call's `timeoutSec` to the remaining budget, so one command can't claim more
     * than is left. Present-but-invalid values are left as they are.
     */
    override fun capTimeout(call: Part.ToolCall, args: JsonObject): Part.ToolCall {
        if (call.name !in SANDBOX_COMMANDS || args.isEmpty()) return call
        // Whole seconds left, rounded down and never below 1: with 1,795,500 ms used of 1,800,000,
        // 4 s remain; an overspent budget still gives 1.
        val remainingSec = ((budgetMs - usedMs) / 1000).coerceAtLeast(1)
        // A string, non-primitive or non-integer timeoutSec returns the call unchanged; a missing
        // one is taken as the 60 s default.
        val requested = when (val v = args["timeoutSec"]) {
            null -> 60L
            else -> ((v as? JsonPrimitive)?.takeIf { !it.isString })?.intOrNull?.toLong() ?: return call
        }
        // Out-of-range values pass through uncapped.
        if (requested !in 1L..600L) return call
        if (requested > remainingSec) {
            // Only timeoutSec is replaced and the other arguments are kept; a 600 s request with
            // 120 s left goes out as 120.
            return call.copy(argsJson = JsonObject(args + ("timeoutSec" to JsonPrimitive(remainingSec))).toString())
        }
        return call
    }

    override fun result(tool: String, args: JsonObject, content: JsonObject): List<GuardVerdict> {
        // Other tools neither spend budget nor touch the failure count. Duration is added before
        // the ok check, so failed commands spend budget too.
        if (tool !in SANDBOX_COMMANDS) return emptyList()
        (content["durationMs"] as? JsonPrimitive)?.longOrNull?.let { usedMs += it }
        // Only an explicit ok=false is a failure; anything else resets the count.
        if ((content["ok"] as? JsonPrimitive)?.booleanOrNull != false) {
            lastSignature = null
            repeats = 0
            return emptyList()
        }
        val sig = actionSignature(tool, args)
        // A different failing command restarts the count at 1; identical failures warn on the
        // third and fourth and stop from the fifth.
        repeats = if (sig == lastSignature) repeats + 1 else 1
        lastSignature = sig
        if (repeats < SANDBOX_LOOP_WARN) return emptyList()
        val v = GuardVerdict(
            id = "sandbox_loop",
            severity = if (repeats >= SANDBOX_LOOP_STOP) Severity.Stop else Severity.Warn,
            detail = buildJsonObject {
                put("tool", tool)
                put("repeatCount", repeats)
                put("hint", SANDBOX_LOOP_HINT)
            },
        )
        // stop is only ever set here; later successes reset the count but leave it set.
        if (v.severity == Severity.Stop) stop = v
        return listOf(v)
    }
}

/** Consecutive same-signature failures before the guard warns, and before it stops. */
private const val SANDBOX_LOOP_WARN = 3
private const val SANDBOX_LOOP_STOP = 5

/** How long sandbox commands together may run per task. */
const val SANDBOX_BUDGET_MS = 30L * 60_000

/** The tools that spend the budget; no other sandbox tool is refused or counted. */
private val SANDBOX_COMMANDS = setOf(RunCommand.name, RunBundledScript.name)

private const val SANDBOX_LOOP_HINT =
    "This exact command has failed several times in a row. Do not repeat it unchanged: read the error, then try a different approach."
