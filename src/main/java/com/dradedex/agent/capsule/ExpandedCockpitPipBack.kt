package com.dradedex.agent.capsule

import com.dradedex.agent.cap.phone.display.PipInput

/**
 * PiP 입력에 뒤로 가기 동작을 보낸다.
 */
internal suspend fun dispatchPipBack(pipInput: PipInput) {
    // This is suspending, so call it from a coroutine.
    pipInput.back()
}
