/*
 * Implements the card's command interface by forwarding each command either to a TaskService verb
 * for the given run or to a method or state field on the wrapped CapsuleController. takeOver,
 * openHana and closeKeptPage also collapse the card after acting.
 */
package com.dradedex.agent.capsule

import com.dradedex.agent.core.cap.web.KeptPageClose
import com.dradedex.agent.task.TaskService

/** Every card command routes here — the dispatcher to [TaskService] verbs or [CapsuleController] methods. */
class CapsuleControllerActions(private val controller: CapsuleController) : CardActions {
        override fun collapse() = controller.collapse()
        override fun stop(runKey: String) = TaskService.cancel(controller.context, runKey)
        override fun takeOver(runKey: String) {
            // The wait key comes from the controller's record for this run; if the run or its
            // takeover is absent, null is passed on to TaskService.
            val waitKey = controller.runFor(runKey)?.takeover?.waitKey
            TaskService.takeOver(controller.context, waitKey, runKey)
            // Collapse runs after the TaskService call, so the card shrinks only once the takeover
            // has been requested.
            collapse()
        }
        override fun resume(runKey: String) = TaskService.resume(controller.context, runKey = runKey)
        override fun answer(runKey: String, text: String) =
            TaskService.answer(controller.context, text, runKey = runKey)
        override fun approve(runKey: String, requestKey: Int) =
            TaskService.approve(controller.context, requestKey, runKey = runKey)
        override fun decline(runKey: String, requestKey: Int) =
            TaskService.decline(controller.context, requestKey, runKey = runKey)
        override fun openHana(conversationId: String) { controller.open(conversationId); collapse() }
        override fun zoom(on: Boolean) = controller.zoom(on)
        override fun openInput() = controller.openInput()
        /**
         * inputUi is replaced with a copy that changes only the draft, so other input fields such
         * as the attached screen keep their values.
         */
        override fun draft(text: String) { controller.inputUi = controller.inputUi.copy(draft = text) }
        override fun send() = controller.send()
        override fun freshChat(fresh: Boolean) = controller.freshChat(fresh)
        override fun loadEarlier() = controller.loadEarlier()
        override fun captureScreen() = controller.captureForCard()
        /**
         * Same copy pattern: only the attached screen is cleared, and the typed draft survives.
         */
        override fun dropScreen() { controller.inputUi = controller.inputUi.copy(screen = null) }
        override fun closeKeptPage() {
            // The close is marked as user-initiated before the card collapses.
            controller.keeper.close(KeptPageClose.User)
            collapse()
        }
    }
