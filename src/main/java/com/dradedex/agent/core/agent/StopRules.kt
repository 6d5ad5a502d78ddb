package com.dradedex.agent.core.agent

import com.dradedex.agent.core.guard.GuardVerdict
import com.dradedex.agent.core.model.ModelError
import com.dradedex.agent.core.tool.Outcome

/**
 * Turns the ways a task can end into task states.
 */
object StopRules {
    /** A failed action gives up; otherwise a guard verdict stops the task, if there is one. */
    fun afterAction(
        outcome: com.dradedex.agent.core.tool.Outcome,
        stop: com.dradedex.agent.core.guard.GuardVerdict?,
    ): TaskState? = when {
        // A failed action wins over a guard verdict for the same step.
        outcome is Outcome.Failure -> TaskState.Failed(outcome.message, FailKind.GaveUp)
        stop != null -> guard(stop)
        else -> null
    }

    /**
     * On the last allowed turn, an action that succeeded still ends as the step limit, not as
     * success.
     */
    fun afterFinalTurn(outcome: Outcome, maxSteps: Int): TaskState =
        if (outcome is Outcome.Failure) TaskState.Failed(outcome.message, FailKind.GaveUp)
        else stepLimit(maxSteps)

    fun stepLimit(maxSteps: Int) = TaskState.Failed(
        "已达到 $maxSteps 步上限,任务没有完成。",
        FailKind.StepLimit,
    )

    fun noAnswer() = TaskState.Failed("模型停止了操作,没有给出回答。", FailKind.Model)

    /**
     * The model's tool call came back as plain text, so nothing executed; [noAnswer] would
     * misdescribe that.
     */
    fun toolCallAsText() = TaskState.Failed("模型的工具调用没有被服务端识别,原样作为文字返回了,没能执行。", FailKind.Model)

    /** A throwable from the model layer becomes a Failed state. */
    fun modelFailed(e: Throwable) = if (e is ModelError)
        /**
         * Other throwables fall back to their message, then to the class name.
         */
        TaskState.Failed(userReason(e), FailKind.Model)
    else
        TaskState.Failed("模型调用异常:${e.message ?: e::class.simpleName}", FailKind.Model)

    fun guard(v: GuardVerdict): TaskState.Failed {
        // Unlisted codes still stop the task with a generic reason; the raw code is shown either
        // way.
        val reason = when (v.code) {
            "read_loop" -> "页面没有变化,反复读也读不出要找的内容"
            "repeating_action" -> "同一个操作反复执行仍没有效果"
            "no_progress" -> "操作多次后画面一直没有变化"
            "too_many_failures" -> "操作连续失败"
            "sandbox_loop" -> "同一条命令原样重复仍然失败"
            else -> "触发了操作保护"
        }
        return TaskState.Failed(
            "已安全停止(${v.code}):$reason。",
            FailKind.Guard,
        )
    }
}
