package com.dradedex.agent.core.usage

import com.dradedex.agent.core.model.Usage
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Per-task budget counter and watermark evaluator, usable as a
 * [kotlin.coroutines.CoroutineContext.Element].
 *
 * All counters are guarded by one lock so concurrent callers can safely
 * record usage.
 */
class BudgetBreaker(
    val budget: TaskBudget = TaskBudget.UNLIMITED,
    private val defaultPricing: BudgetPricing = BudgetPricing(),
    private val clock: () -> Long = { System.currentTimeMillis() },
) : AbstractCoroutineContextElement(Key) {

    companion object Key : CoroutineContext.Key<BudgetBreaker>

    private val lock = Any()
    // Wall time counts from construction until the next reset(), not from the first recorded call.
    private var startMs: Long = clock()
    private var inputTokens: Long = 0
    private var outputTokens: Long = 0
    private var cachedTokens: Long = 0
    private var costUsd: Double = 0.0
    private var externalCalls: Int = 0
    /** Extra tokens charged outside a model call. */
    private var extraTokens: Long = 0

    /**
     * Reset the task timer and counters.
     */
    fun reset() {
        synchronized(lock) {
            startMs = clock()
            inputTokens = 0L
            outputTokens = 0L
            cachedTokens = 0L
            extraTokens = 0L
            costUsd = 0.0
            externalCalls = 0
        }
    }

    /**
     * Record one model call; it also counts as an external call. Cost is
     * [explicitCostUsd] when given, otherwise priced from [usage] using [pricing].
     */
    fun recordModelCall(
        usage: Usage?,
        pricing: BudgetPricing = defaultPricing,
        explicitCostUsd: Double? = null,
    ): BudgetWatermark {
        // Checked before taking the lock, so a negative cost throws without counting the call.
        require(explicitCostUsd == null || explicitCostUsd >= 0.0) {
            "explicitCostUsd must be >= 0"
        }
        return synchronized(lock) {
            // Counted even when usage is null, so every model call uses up the external-call
            // budget.
            externalCalls += 1
            if (usage != null) {
                // Negative reported counts are clamped to zero, so counters never decrease.
                inputTokens += usage.inputTokens.toLong().coerceAtLeast(0L)
                outputTokens += usage.outputTokens.toLong().coerceAtLeast(0L)
                cachedTokens += usage.cachedInputTokens.toLong().coerceAtLeast(0L)
                // An explicit cost replaces the pricing estimate; it is never added on top of it.
                costUsd += explicitCostUsd
                    ?: pricing.estimateCostUsd(usage)
            } else if (explicitCostUsd != null) {
                costUsd += explicitCostUsd
            }
            evaluateLocked()
        }
    }

    /**
     * Record a tool call or other external hop that does not return a [Usage].
     * Counts toward [TaskBudget.maxExternalCalls].
     */
    fun recordExternalCall(
        calls: Int = 1,
        costUsd: Double = 0.0,
        tokens: Long = 0,
    ): BudgetWatermark {
        // Rejecting negatives keeps every counter monotonic between resets.
        require(calls >= 0 && costUsd >= 0.0 && tokens >= 0) {
            "usage deltas must be non-negative"
        }
        return synchronized(lock) {
            externalCalls += calls
            this.costUsd += costUsd
            extraTokens += tokens
            evaluateLocked()
        }
    }

    /** Evaluate watermarks without mutating counters. */
    fun check(): BudgetWatermark = synchronized(lock) { evaluateLocked() }

    /** Like [check] but throws [BudgetExceeded] when hard-limited. */
    fun checkOrThrow(): BudgetWatermark {
        val mark = check()
        if (mark is BudgetWatermark.Exceeded) {
            throw BudgetExceeded(mark.dimensions, mark.snapshot)
        }
        return mark
    }

    /**
     * True when the task is at or past warning, including when a hard
     * threshold has been crossed.
     */
    fun shouldDowngradeToLight(): Boolean = check() !is BudgetWatermark.Normal

    /** True when any configured limit is at or past [TaskBudget.hardRatio]. */
    fun isExceeded(): Boolean = check() is BudgetWatermark.Exceeded

    fun snapshot(): BudgetSnapshot = synchronized(lock) { snapshotLocked() }

    /**
     * Human-readable budget notice for prompts / UI, or null when under the
     * warning threshold.
     */
    fun warningNotice(): String? {
        val mark = check()
        return when (mark) {
            is BudgetWatermark.Warning -> buildString {
                append("Task budget warning (")
                // Truncates rather than rounds: a ratio of 0.857 prints as 85%.
                append((mark.maxRatio * 100).toInt())
                append("% on ")
                append(mark.dimensions.joinToString(",") { it.key })
                append("): prefer concise steps or light model.")
            }
            is BudgetWatermark.Exceeded -> BudgetExceeded.formatMessage(
                mark.dimensions,
                mark.snapshot,
            )
            is BudgetWatermark.Normal -> null
        }
    }

    private fun snapshotLocked(): BudgetSnapshot {
        // A clock that moves backwards gives zero elapsed time instead of a negative value.
        val wallMs = (clock() - startMs).coerceAtLeast(0L)
        // Cached tokens are left out because they are tracked separately and not added to the
        // token total.
        val totalTokens = inputTokens + outputTokens + extraTokens
        // Insertion order fixes the dimension order (tokens, cost, wall time, calls), and the sets
        // below keep that order in notices and messages.
        val ratios = LinkedHashMap<BudgetDimension, Double>()
        // A null limit adds no ratio. With no limits at all, maxRatio is 0.0 and the result is
        // always Normal.
        budget.maxTokens?.let { max ->
            ratios[BudgetDimension.Tokens] = totalTokens.toDouble() / max
        }
        budget.maxCostUsd?.let { max ->
            ratios[BudgetDimension.CostUsd] = costUsd / max
        }
        budget.maxWallTimeMs?.let { max ->
            ratios[BudgetDimension.WallTimeMs] = wallMs.toDouble() / max
        }
        budget.maxExternalCalls?.let { max ->
            ratios[BudgetDimension.ExternalCalls] = externalCalls.toDouble() / max
        }
        // Example: maxTokens = 1000 and 850 tokens used gives a ratio of 0.85. A dimension past
        // hardRatio also lands in the warning set whenever warnRatio <= hardRatio.
        val exceeded = ratios.filterValues { it >= budget.hardRatio }.keys.toSet()
        val warning = ratios.filterValues { it >= budget.warnRatio }.keys.toSet()
        return BudgetSnapshot(
            tokensUsed = totalTokens,
            inputTokens = inputTokens,
            outputTokens = outputTokens,
            cachedTokens = cachedTokens,
            costUsd = costUsd,
            wallTimeMs = wallMs,
            externalCalls = externalCalls,
            budget = budget,
            ratios = ratios,
            maxRatio = ratios.values.maxOrNull() ?: 0.0,
            warnDimensions = warning,
            exceededDimensions = exceeded,
        )
    }

    private fun evaluateLocked(): BudgetWatermark {
        val snap = snapshotLocked()
        // Exceeded takes precedence, so a task is never reported as Warning while any limit is
        // past the hard ratio.
        if (snap.exceededDimensions.isNotEmpty()) {
            return BudgetWatermark.Exceeded(
                snapshot = snap,
                dimensions = snap.exceededDimensions,
                maxRatio = snap.maxRatio,
            )
        }
        if (snap.warnDimensions.isNotEmpty()) {
            return BudgetWatermark.Warning(
                snapshot = snap,
                dimensions = snap.warnDimensions,
                maxRatio = snap.maxRatio,
                suggestLightDowngrade = true,
            )
        }
        return BudgetWatermark.Normal(snap)
    }
}
