/*
 * Runs OCR on the latest frame bitmap of the current AgentDisplay, or returns null if there is
 * none.
 */
package com.dradedex.agent.cap.phone.a11y

import com.dradedex.agent.cap.phone.display.AgentDisplay
import com.dradedex.agent.core.uistate.VisibleTextLine

internal suspend fun AndroidScreen.readVisibleTextOcr(): List<VisibleTextLine>? {
    val bmp = (display.current as AgentDisplay?)?.latestFrameBitmap() ?: return null
    return PhoneOcr.read(bmp)
}
