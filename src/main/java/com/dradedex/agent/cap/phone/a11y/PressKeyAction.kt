/*
 * Injects one key event through the shell on this screen's display.
 */
package com.dradedex.agent.cap.phone.a11y

internal suspend fun AndroidScreen.pressKeyAction(keyCode: Int): Boolean =
    shell.injectKey(displayId, keyCode)
