package com.dradedex.agent.cap.phone.a11y

/**
 * Returns the shell's key injection result for this display.
 */
private suspend fun AndroidScreen.pressKeyAction(keyCode: Int): Boolean =
    shell.injectKey(displayId, keyCode)
