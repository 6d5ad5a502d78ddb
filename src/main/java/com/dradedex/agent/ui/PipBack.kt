package com.dradedex.agent.ui

import com.dradedex.agent.cap.phone.display.PipInput

/** PiP 대상에 뒤로 가기를 보낸다. */
internal suspend fun backPip(pipInput: PipInput) = pipInput.back()
