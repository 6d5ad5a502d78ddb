/*
 * Gates an agent step on the phone screen: while the screen is acquired and the surface isn't web,
 * it waits for the user's pick and then passes the task gate.
 */
package com.dradedex.agent.task

import com.dradedex.agent.cap.phone.a11y.LazyPhoneScreen
import com.dradedex.agent.core.agent.TaskState
import com.dradedex.agent.core.tool.ToolDispatcher
import kotlin.jvm.internal.Ref

internal class TaskRunAgentGate(
    private val phoneScreen: LazyPhoneScreen,
    private val dispatcher: Ref.ObjectRef<ToolDispatcher?>,
    private val phone: Ref.ObjectRef<TaskRun.PhoneSide?>,
    private val taskGate: TaskGate,
    private val run: TaskRun,
) {
    suspend operator fun invoke(send: (TaskState?) -> Unit) {
        // A null dispatcher yields a null surface, which counts as not web.
        if (phoneScreen.acquired && dispatcher.element?.surface != "web") {
            phone.element?.screen?.let { run.awaitUserPick(it, taskGate, send) }
        }
        // The condition goes in as a lambda, so it is read when TaskGate calls it rather than
        // being fixed here.
        taskGate.pass({ phoneScreen.acquired && dispatcher.element?.surface != "web" }, send)
    }
}
