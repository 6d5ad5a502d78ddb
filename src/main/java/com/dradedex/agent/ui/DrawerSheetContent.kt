/*
 * Wraps drawer sheet content in a composable function of (Composer, Int) that hands the content a
 * remembered callback for opening the drawer. On each call it skips the whole group when the flags
 * report no change and the composer is skipping. Otherwise it brackets the work with trace events
 * and remembers the open action, keyed on scope, reduceMotion and drawer, before calling content
 * with it. The action launches a coroutine that either snaps the drawer open or animates it.
 */
package com.dradedex.agent.ui

import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class DrawerSheetContent(
    private val content: (() -> Unit, Composer, Int) -> Unit,
    private val scope: CoroutineScope,
    private val reduceMotion: Boolean,
    private val drawer: DrawerState,
) : Function2<Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Composer, p2: Int) {
        // Low bits of p2 equal to 2 mean no input changed; with a skipping composer the previous
        // output is kept.
        if ((p2 and 3) == 2 && p1.skipping) {
            p1.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -418141005,
                    p2,
                    -1,
                    "com.dradedex.agent.ui.ChatWithDrawer.<anonymous>.<anonymous> (ChatDrawer.kt:766)",
                )
            }
            val content1 = this@DrawerSheetContent.content
            p1.startReplaceGroup(-1746271574)
            val changed =
                p1.changedInstance(scope) or p1.changed(reduceMotion) or p1.changed(drawer)
            var remembered = p1.rememberedValue()
            // Empty marks a slot with nothing remembered yet, so the first composition always
            // builds the action and later ones rebuild it only when a key changed.
            if (changed || remembered === Composer.Companion.Empty) {
                val action: () -> Unit = {
                    invokeOpenDrawer(scope, reduceMotion, drawer)
                }
                remembered = action
                p1.updateRememberedValue(remembered)
            }
            val function0 = remembered as () -> Unit
            p1.endReplaceGroup()
            content1(function0, p1, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    private fun invokeOpenDrawer(
        scope1: CoroutineScope,
        reduceMotion1: Boolean,
        drawer1: DrawerState,
    ) {
        scope1.launch {
            openDrawer(
                reduceMotion1,
                drawer1,
            )
        }
    }

    private suspend fun openDrawer(
        reduceMotion: Boolean,
        drawer: DrawerState,
    ) {
        // With reduceMotion the drawer jumps open without animation; otherwise open() animates and
        // suspends until it finishes.
        if (reduceMotion) {
            drawer.snapTo(DrawerValue.Open)
        } else {
            drawer.open()
        }
    }
}
