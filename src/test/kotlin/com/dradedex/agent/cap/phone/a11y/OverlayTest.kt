package com.dradedex.agent.cap.phone.a11y

import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import androidx.compose.material3.Text
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class OverlayTest {

    @After
    fun disconnect() {
        ScreenAccessibility.instance.value?.onDestroy()
    }

    private fun connectedService(): ScreenAccessibility {
        val service = Robolectric.setupService(ScreenAccessibility::class.java)
        // The system calls this once the user turns the service on.
        ScreenAccessibility::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        return service
    }

    private fun params(window: OverlayWindow): WindowManager.LayoutParams =
        OverlayWindow::class.java.getDeclaredField("params").apply { isAccessible = true }.get(window) as WindowManager.LayoutParams

    private fun frame(window: OverlayWindow): OverlayFrame =
        OverlayWindow::class.java.getDeclaredField("frame").apply { isAccessible = true }.get(window) as OverlayFrame

    @Test
    fun anOverlayIsShownMovedDraggedAndClosed() {
        val service = connectedService()
        assertSame(service, ScreenAccessibility.instance.value)
        val host = service.overlays()
        val wm = Shadow.extract<ShadowWindowManagerImpl>(host.wm())
        ShadowLooper.idleMainLooper()
        // The app's own overlays (the capsule) may already be up.
        val before = wm.views.size
        val window = host.open(OverlayPlacement(Gravity.TOP or Gravity.LEFT, 10, 20)) { Text("Hana") }
        assertNotNull(window)
        window!!
        assertEquals(before + 1, wm.views.size)
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, params(window).type)

        window.place(OverlayPlacement(Gravity.BOTTOM, 0, 300))
        assertEquals(Gravity.BOTTOM, params(window).gravity)
        assertEquals(300, params(window).y)
        window.setTouchable(false)
        assertTrue(params(window).flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0)

        // A drag on the frame moves the window through its OverlayDrag.
        val moves = mutableListOf<String>()
        window.draggable(object : OverlayDrag {
            override fun start() { moves += "start" }
            override fun move(dx: Float, dy: Float) { moves += "move $dx,$dy"; window.place(OverlayPlacement(Gravity.TOP, 0, dy.toInt())) }
            override fun end(dx: Float, dy: Float) { moves += "end $dx,$dy" }
        })
        val f = frame(window)
        val t = SystemClock.uptimeMillis()
        f.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        f.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100f, 400f, 0))
        f.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 100f, 400f, 0))
        assertEquals(listOf("start", "move 0.0,300.0", "end 0.0,300.0"), moves)
        assertEquals(300, params(window).y)

        var outside = 0
        f.onOutside = { outside++ }
        f.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_OUTSIDE, 0f, 0f, 0))
        assertEquals(1, outside)

        host.closeAll()
        assertFalse(window.isOpen)
        assertEquals(0, wm.views.size)
        // A closed window ignores every later call.
        window.place(OverlayPlacement(Gravity.TOP, 1, 1))
        assertEquals(300, params(window).y)
    }

    @Test
    fun aPressAndHoldArmsOnlyAfterTheHoldTime() {
        val window = connectedService().overlays().open(OverlayPlacement(Gravity.CENTER)) { Text("talk") }!!
        val seen = mutableListOf<String>()
        window.holdable(object : OverlayHold {
            override fun start(rawX: Float, rawY: Float) { seen += "start" }
            override fun move(rawX: Float, rawY: Float) { seen += "move" }
            override fun end(rawX: Float, rawY: Float) { seen += "end" }
            override fun cancel() { seen += "cancel" }
        }, holdMs = 400)
        val f = frame(window)
        val t = SystemClock.uptimeMillis()
        // Lifted before the hold time: a plain tap.
        f.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        f.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 5f, 5f, 0))
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(emptyList<String>(), seen)
        // Held past it: start, then the lift ends the hold.
        f.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS)
        f.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 5f, 5f, 0))
        assertEquals(listOf("start", "end"), seen)
        window.close()
    }

    @Test
    fun theServiceReportsEventsAndWindowChangesUntilItIsUnbound() = runBlocking {
        val service = connectedService()
        val next = async(kotlinx.coroutines.Dispatchers.Unconfined) { service.windowChanges().first() }
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED))
        assertFalse(next.isCompleted)
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOWS_CHANGED))
        assertTrue(next.isCompleted)
        assertTrue(service.quietForMs() < 1_000)
        assertEquals(null, service.overlays().readImeTop())
        service.onUnbind(null)
        assertNull(ScreenAccessibility.instance.value)
    }
}
