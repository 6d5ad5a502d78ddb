package com.dradedex.agent.cap.phone.a11y

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.Bitmap
import android.os.SystemClock
import android.view.Display
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityWindowInfo
import kotlin.coroutines.resume
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The app's accessibility service: its events, the windows on screen, screenshots of the main
 * display and the overlay channel ([overlays]). The connected service is published as [instance].
 */
class ScreenAccessibility : AccessibilityService() {

    private val events = MutableSharedFlow<AccessibilityEvent>(
        extraBufferCapacity = EVENT_BUFFER,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    private var host: OverlayHost? = null

    /** Uptime of the last content or window change, for settle waits. */
    @Volatile
    var lastChangeAt: Long = 0L
        private set

    override fun onServiceConnected() {
        super.onServiceConnected()
        _instance.value = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        event ?: return
        if (event.eventType in CHANGES) lastChangeAt = SystemClock.uptimeMillis()
        // The platform recycles the event after this call returns, so collectors get a copy.
        events.tryEmit(AccessibilityEvent(event))
    }

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        disconnect()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        disconnect()
        super.onDestroy()
    }

    private fun disconnect() {
        host?.closeAll()
        host = null
        _instance.compareAndSet(this, null)
    }

    /** The overlay host on this service's window channel, made on first use. */
    fun overlays(): OverlayHost = host ?: OverlayHost(this).also { host = it }

    /** Every accessibility event from now on. */
    fun events(): Flow<AccessibilityEvent> = events.asSharedFlow()

    /** Events from [displayId] only. */
    fun eventsFor(displayId: Int): Flow<AccessibilityEvent> = events.filter { it.displayId == displayId }

    /** One emission per change of the windows on screen. */
    fun windowChanges(): Flow<Unit> = events
        .filter { it.eventType == AccessibilityEvent.TYPE_WINDOWS_CHANGED || it.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED }
        .map { }

    /** The windows of the user's main screen (all windows where per-display windows are unknown). */
    fun mainWindows(): List<AccessibilityWindowInfo> =
        windowsOnAllDisplays.get(Display.DEFAULT_DISPLAY) ?: windows

    /** A read of the user's main screen at its full size. */
    fun read(): ScreenRead {
        val area = overlays().area()
        return ScreenReader.read(mainWindows(), area.width, area.height)
    }

    /** Milliseconds since the last content or window change. */
    fun quietForMs(): Long = SystemClock.uptimeMillis() - lastChangeAt

    /** A screenshot of the main display, or why there is none. The caller owns the bitmap. */
    suspend fun mainShot(): MainShot = suspendCancellableCoroutine { cont ->
        takeScreenshot(Display.DEFAULT_DISPLAY, mainExecutor, object : TakeScreenshotCallback {
            override fun onSuccess(result: ScreenshotResult) {
                val buffer = result.hardwareBuffer
                val bitmap = Bitmap.wrapHardwareBuffer(buffer, result.colorSpace)
                    ?.copy(Bitmap.Config.ARGB_8888, false)
                buffer.close()
                cont.resume(if (bitmap != null) MainShot.Ok(bitmap) else MainShot.Failed(ERROR_NO_BITMAP))
            }

            override fun onFailure(errorCode: Int) {
                cont.resume(MainShot.Failed(errorCode))
            }
        })
    }

    /** A main-display screenshot: the picture, or the platform's error code. */
    sealed interface MainShot {
        data class Ok(val bitmap: Bitmap) : MainShot
        data class Failed(val code: Int) : MainShot
    }

    companion object {
        private const val EVENT_BUFFER = 64
        /** Our own code for a screenshot whose buffer could not be read. */
        const val ERROR_NO_BITMAP = -1
        private val CHANGES = setOf(
            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED,
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
            AccessibilityEvent.TYPE_WINDOWS_CHANGED,
        )

        private val _instance = MutableStateFlow<ScreenAccessibility?>(null)
        /** The connected service, or null while accessibility is off. */
        val instance: StateFlow<ScreenAccessibility?> = _instance.asStateFlow()
    }
}
