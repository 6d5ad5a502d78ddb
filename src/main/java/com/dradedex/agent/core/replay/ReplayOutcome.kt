/*
 * Records how a replay ended: it finished, it stopped on a screen mismatch with expected versus
 * seen descriptions, or it paused before a step needing user confirmation.
 */
package com.dradedex.agent.core.replay

/**
 * 重放的结果三态。[done] 恒给出：三态都知道走完了多少步。
 */
sealed interface ReplayOutcome {
    val done: Int

    data class Completed(override val done: Int) : ReplayOutcome

    /** 界面对不上预期。 */
    data class Diverged(
        override val done: Int,
        val expected: String,
        val seen: String,
        /** 本步是否已执行。 */
        val executed: Boolean = false,
        /** 错误信息，可为空。 */
        val error: String? = null,
    ) : ReplayOutcome

    /** 下一步需要用户确认，重放在此停下。 */
    data class StoppedForConfirmation(override val done: Int) : ReplayOutcome
}
