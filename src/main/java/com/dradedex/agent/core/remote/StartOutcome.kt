package com.dradedex.agent.core.remote

/**
 * 发起新任务的结果：要么已起新任务，要么被拒绝。
 */
sealed interface StartOutcome {

    /** 新任务已起：携带已注册的 task 记录。 */
    data class Started(val task: RemoteTask) : StartOutcome

    /**
     * 请求被拒绝，[message] 说明原因。
     */
    data class Refused(val message: String) : StartOutcome
}
