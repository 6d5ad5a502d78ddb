/*
 * Exposes service.answerTooLate() as a no-argument function value.
 */
package com.dradedex.agent.task

internal class AnswerTooLateAction(private val service: TaskService) : () -> Unit {
    override fun invoke() {
        service.answerTooLate()
    }
}
