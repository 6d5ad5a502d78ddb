/*
 * Opens the chat drawer, snapping straight to Open when reduceMotion is true, otherwise animating
 * open.
 */
package com.dradedex.agent.ui

import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue

internal suspend fun openChatDrawer(
    reduceMotion: Boolean,
    drawer: DrawerState,
) {
    if (reduceMotion) {
        drawer.snapTo(DrawerValue.Open)
    } else {
        drawer.open()
    }
}
