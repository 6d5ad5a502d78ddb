package com.dradedex.agent.task

import android.graphics.Bitmap

import com.dradedex.agent.cap.web.WebStack
import com.dradedex.agent.core.tool.ToolDispatcher

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Polls every 500 ms and mirrors the web preview state into the frame and open flows. */
internal suspend fun TaskRun.executeWebPreview(dispatcher: ToolDispatcher?, stack: WebStack) {
    var lastSurface: String? = null
    // Never breaks, so the loop ends only when the coroutine is cancelled, which delay reacts to.
    while (true) {
        delay(500L)
        val surface = dispatcher?.surface
        // A surface change clears the frame, so a frame from the previous surface is never shown.
        if (surface != lastSurface) {
            lastSurface = surface
            _frames.value = null
        }
        val preview = WebPreview.of(
            onWeb = surface == "web",
            hasTab = stack.hasVisibleTab,
            handedOver = stack.handedOver || stack.onBorrowedTab,
        )
        when (preview) {
            WebPreview.Off -> {}
            WebPreview.Hidden,
            WebPreview.NoPage,
            -> _frames.value = null
            // A null latestFrame keeps the previous frame.
            WebPreview.Frames ->
                withContext(Dispatchers.IO) { stack.host.latestFrame() }
                    ?.let { _frames.value = it }
        }
        _webOpen.value = preview.open
    }
}
