package com.dradedex.agent.core.agent

import com.dradedex.agent.core.userscreen.UserScreenMessage

/** 成功运行的学习门槛。 */
object LearnGate {
    /** 运行是否干净地成功完成：Succeeded、结局为 Done、无未确认项且不存疑。 */
    fun done(
        end: TaskState,
        outcome: RunOutcome,
    ): Boolean = end is TaskState.Succeeded && outcome == RunOutcome.Done && end.unconfirmed.isEmpty() && !end.doubtful

    /**
     * 该运行是否值得保存为路径参考：需开启路径、[done] 成立、有 runId，且目标里不含用户屏幕消息标记。
     */
    fun shouldSaveRoute(
        routesOn: Boolean,
        end: TaskState,
        outcome: RunOutcome,
        runId: String?,
        goal: String,
    ): Boolean =
        routesOn &&
            done(end, outcome) &&
            runId != null &&
            !UserScreenMessage.has(goal)
}
