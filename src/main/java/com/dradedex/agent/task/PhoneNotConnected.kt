package com.dradedex.agent.task

import com.dradedex.agent.cap.phone.a11y.PhoneUnavailable
import com.dradedex.agent.core.uistate.ScreenPort
import com.dradedex.agent.core.uistate.ScreenSnapshot
import com.dradedex.agent.core.uistate.VisibleTextLine
import com.dradedex.agent.core.visual.FrameGrid

/**
 * The phone side of a run whose phone is not connected: nothing can be read, and a read tells the
 * model so ([PhoneUnavailable]); its acts fail with the port's stable reason.
 */
internal object PhoneNotConnected : ScreenPort {
    private const val HINT = "The phone is not connected for this task; use the other tools or ask the user."

    override suspend fun snapshot(): ScreenSnapshot = throw PhoneUnavailable(HINT)
    override suspend fun peek(): ScreenSnapshot? = null
    override suspend fun waitStable(ms: Long) {}
    override suspend fun isProtected(): Boolean = false
    override suspend fun screenshotPng(): ByteArray? = null
    override suspend fun readVisibleText(): List<VisibleTextLine>? = null
    override suspend fun frameGrid(): FrameGrid? = null
}
