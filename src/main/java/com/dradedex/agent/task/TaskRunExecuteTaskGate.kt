/*
 * Returns false when no screen target exists or its task id is negative; otherwise it delegates to
 * executeMoveBackToAgent.
 */
package com.dradedex.agent.task

internal suspend fun TaskRun.executeTaskGate(phone: TaskRun.PhoneSide?): Boolean {
    val target = phone?.screen?.target?.value ?: return false
    if (target.taskId < 0) return false
    return executeMoveBackToAgent(phone, target.taskId)
}
