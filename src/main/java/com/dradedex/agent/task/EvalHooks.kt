package com.dradedex.agent.task

import com.dradedex.agent.core.agent.TaskState

/**
 * Where an evaluation harness plugs answers into a run: while set, a question the run asks is
 * answered by [answers] and a confirmation it asks for is decided by [decisions], as if the user
 * had replied. Unset (the default), runs wait for the user.
 */
class EvalHooks {
    @Volatile
    var answers: ((TaskState.WaitingInput) -> String?)? = null

    @Volatile
    var decisions: ((TaskState.WaitingConfirmation) -> Boolean?)? = null

    fun answerFor(state: TaskState): String? = (state as? TaskState.WaitingInput)?.let { answers?.invoke(it) }

    fun decisionFor(state: TaskState): Boolean? = (state as? TaskState.WaitingConfirmation)?.let { decisions?.invoke(it) }
}
