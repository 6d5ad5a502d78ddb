package com.dradedex.agent.task

import android.os.RemoteException
import android.util.DisplayMetrics
import com.dradedex.agent.cap.phone.display.AgentDisplay
import com.dradedex.agent.core.agent.GateReason
import com.dradedex.agent.core.agent.TaskState
import com.dradedex.agent.core.resource.ResourceScope
import com.dradedex.agent.core.tool.ToolDispatcher
import com.dradedex.agent.core.uistate.AppAccessScreenPort
import com.dradedex.agent.settings.AppAccessStore
import com.dradedex.agent.shell.IHanaShell
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Phone 캐퍼빌리티 virtual display 한 개 획득.
 *
 * ## 두 번째 display 거부 대기
 *
 * 획득이 [IllegalStateException] 또는 [RemoteException] 으로 실패하고, 병렬 실행 중 다른 실행이
 * display 를 잡고 있으면 대기 상태를 publish 한 뒤 그 실행이 display 를 놓을 때까지 1초 간격으로
 * 대기하고 다시 획득한다. 그 외의 실패는 원래 예외를 그대로 던진다.
 *
 * 획득 후에는 이 실행의 display id 와 입력 경로를 publish 하고 [side] 에서 watch 두 개를 띄운다.
 */
internal suspend fun connectPhoneAgentDisplay(
    run: TaskRun,
    resources: ResourceScope,
    shell: IHanaShell,
    metrics: DisplayMetrics,
    side: CoroutineScope,
    dispatcher: Ref.ObjectRef<ToolDispatcher>,
    accessGuard: Ref.ObjectRef<AppAccessScreenPort>,
    appAccess: AppAccessStore,
): AgentDisplay {
    val display: AgentDisplay =
        try {
            acquireAgentDisplay(resources, shell, metrics)
        } catch (e: Exception) {
            // Cancellation has to propagate, so it is never treated as a display rejection or
            // retried.
            if (e is CancellationException) throw e
            // Only these two failure types count as a rejected second display. Any other exception
            // is rethrown unchanged.
            if (e !is IllegalStateException && e !is RemoteException) throw e
            // Waiting only makes sense while another parallel run holds a display. Otherwise the
            // failure is real and is rethrown.
            if (!run.parallel || !run.service.otherRunHasDisplay(run)) throw e
            run.service.taskState.markSecondDisplayFailed()
            run.publish(TaskState.Held(GateReason.queued(TaskRun.WAITING_DISPLAY)))
            // Polls once per second with no time limit. Cancellation still ends the wait because
            // delay is cancellable.
            while (run.service.otherRunHasDisplay(run)) kotlinx.coroutines.delay(1_000)
            // The retry is not guarded, so a second failure propagates to the caller.
            acquireAgentDisplay(resources, shell, metrics)
        }
    // 이 실행의 display id 와 입력 경로를 publish 하고 watch 두 개를 띄운다.
    run._displayId.value = display.displayId
    run.activePipInput = display.pipInput
    // Both watches run in side, so the display is returned without waiting for them.
    side.launch { connectPhoneDisplayWatch(display, dispatcher, run, accessGuard) }
    side.launch { connectPhoneAppAccessWatch(appAccess, dispatcher, run, accessGuard) }
    return display
}

private suspend fun acquireAgentDisplay(
    resources: ResourceScope,
    shell: IHanaShell,
    metrics: DisplayMetrics,
): AgentDisplay =
    resources.acquire(
        kotlinx.coroutines.Dispatchers.IO,
        connectPhoneAgentDisplayCreate,
    ) {
        AgentDisplay(shell, metrics.widthPixels, metrics.heightPixels, metrics.densityDpi)
    }
