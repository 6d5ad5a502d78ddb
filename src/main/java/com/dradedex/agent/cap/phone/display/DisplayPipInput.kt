package com.dradedex.agent.cap.phone.display

import android.view.KeyEvent
import com.dradedex.agent.shell.IHanaShell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** [PipInput] for an [AgentDisplay]: fractions become the display's pixels and go to the shell helper. */
class DisplayPipInput(
    private val shell: IHanaShell,
    private val display: AgentDisplay,
) : PipInput {

    override suspend fun tap(fx: Float, fy: Float) {
        val x = PipInput.toPixelX(fx, display.width)
        val y = PipInput.toPixelY(fy, display.height)
        withContext(Dispatchers.IO) { shell.tap(display.displayId, x, y) }
    }

    override suspend fun swipe(points: List<Pair<Float, Float>>, durationMs: Long) {
        if (points.isEmpty()) return
        val xs = IntArray(points.size) { PipInput.toPixelX(points[it].first, display.width) }
        val ys = IntArray(points.size) { PipInput.toPixelY(points[it].second, display.height) }
        withContext(Dispatchers.IO) { shell.swipe(display.displayId, xs, ys, durationMs) }
    }

    override suspend fun back() {
        withContext(Dispatchers.IO) { shell.injectKey(display.displayId, KeyEvent.KEYCODE_BACK) }
    }

}
