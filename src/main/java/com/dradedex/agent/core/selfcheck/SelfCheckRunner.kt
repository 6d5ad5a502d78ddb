package com.dradedex.agent.core.selfcheck

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeout

/** Runs the checks themselves on a phone. */
interface SelfCheckProbe {
    suspend fun facts(): DeviceFacts

    /** Runs [check]; the result's status is Pass, Partial or Fail. */
    suspend fun run(check: SelfCheck): CheckResult
}

/**
 * Runs every [SelfCheck] once through [probe], in order, publishing progress on [state]. A check
 * whose prerequisite did not pass is skipped and names it; one that runs past [perCheckMs] fails
 * with [Advice.TimedOut]; once [totalMs] is spent, the rest are skipped with [Advice.OutOfTime].
 */
class SelfCheckRunner(
    private val probe: SelfCheckProbe,
    private val perCheckMs: Long = 30_000,
    private val totalMs: Long = 180_000,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val _state = MutableStateFlow(SelfCheckState())
    val state: StateFlow<SelfCheckState> = _state.asStateFlow()

    suspend fun run() {
        val started = clock()
        _state.value = SelfCheckState(phase = SelfCheckState.Phase.Running)
        var current: SelfCheck? = null
        try {
            val facts = runCatching { probe.facts() }.getOrNull()
            _state.update { it.copy(facts = facts) }
            for (check in SelfCheck.entries) {
                current = check
                val blocker = check.needs?.takeIf { _state.value.of(it).status != CheckStatus.Pass }
                val result = when {
                    blocker != null -> CheckResult(check, CheckStatus.Skipped, blockedBy = blocker)
                    clock() - started >= totalMs -> CheckResult(check, CheckStatus.Skipped, Advice.OutOfTime)
                    else -> {
                        put(CheckResult(check, CheckStatus.Running), started)
                        runOne(check)
                    }
                }
                put(result, started)
            }
            current = null
            _state.update { it.copy(phase = SelfCheckState.Phase.Done, elapsedMs = clock() - started) }
        } catch (e: CancellationException) {
            // Checks not reached stay Pending; the one under way is marked cancelled.
            current?.let { put(CheckResult(it, CheckStatus.Skipped, Advice.Cancelled), started) }
            _state.update { it.copy(phase = SelfCheckState.Phase.Cancelled, elapsedMs = clock() - started) }
            throw e
        }
    }

    private suspend fun runOne(check: SelfCheck): CheckResult {
        val began = clock()
        val result = try {
            withTimeout(perCheckMs) { probe.run(check) }
        } catch (e: TimeoutCancellationException) {
            CheckResult(check, CheckStatus.Fail, Advice.TimedOut)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CheckResult(check, CheckStatus.Fail, Advice.Error, detail = e.javaClass.simpleName + ": " + e.message.orEmpty())
        }
        return result.copy(check = check, durationMs = clock() - began)
    }

    private fun put(result: CheckResult, started: Long) {
        _state.update { s ->
            s.copy(
                results = s.results.map { if (it.check == result.check) result else it },
                elapsedMs = clock() - started,
            )
        }
    }
}
