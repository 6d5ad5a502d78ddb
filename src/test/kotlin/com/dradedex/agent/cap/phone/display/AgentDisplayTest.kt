package com.dradedex.agent.cap.phone.display

import android.graphics.Color
import android.media.Image
import android.view.KeyEvent
import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowImageReader
import stubs.ShellDeviceStandIn

/** Hands the stand-in display's last composed frame to the image reader as its one plane. */
@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class FramePlanesShadow : ShadowImageReader.ShadowSurfaceImage() {
    @Implementation
    fun getPlanes(): Array<Image.Plane> {
        val frame = ShellDeviceStandIn.lastFrame ?: return emptyArray()
        val buffer = ByteBuffer.allocate(frame.byteCount)
        frame.copyPixelsToBuffer(buffer)
        buffer.rewind()
        return arrayOf(object : Image.Plane() {
            override fun getRowStride() = frame.width * 4
            override fun getPixelStride() = 4
            override fun getBuffer(): ByteBuffer = buffer
        })
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FramePlanesShadow::class])
class AgentDisplayTest {

    private fun awaitFrame(display: AgentDisplay, seq: Long) {
        val until = System.currentTimeMillis() + 5_000
        while (display.frameSeq < seq && System.currentTimeMillis() < until) Thread.sleep(10)
        assertEquals(seq, display.frameSeq)
    }

    @Test
    fun framesArriveAndPipInputDrivesTheDisplay() = runBlocking {
        val device = ShellDeviceStandIn()
        val display = AgentDisplay(device, 1080, 2400, 420)
        assertTrue(device.displays.containsKey(display.displayId))

        device.show(display.displayId, Color.RED)
        awaitFrame(display, 1)
        val frame = display.latestFrameBitmap()!!
        assertEquals(1080, frame.width)
        assertEquals(Color.RED, frame.getPixel(540, 1200))
        assertTrue(display.frames.value != null)

        display.pipInput.tap(0.5f, 0.25f)
        display.pipInput.swipe(listOf(0.1f to 0.9f, 0.1f to 0.1f), 300)
        display.pipInput.back()
        val id = display.displayId
        assertEquals(
            listOf(
                ShellDeviceStandIn.InputEvent(id, "tap", listOf(540), listOf(600)),
                ShellDeviceStandIn.InputEvent(id, "swipe", listOf(108, 108), listOf(2160, 240)),
                ShellDeviceStandIn.InputEvent(id, "key", emptyList(), emptyList(), KeyEvent.KEYCODE_BACK),
            ),
            device.inputs,
        )

        display.release()
        assertFalse(device.displays.containsKey(id))
        assertEquals(null, display.frames.value)
    }

    @Test
    fun aRefusedDisplayFailsTheConstruction() {
        val device = object : ShellDeviceStandIn() {
            override fun createDisplay(surface: android.view.Surface?, width: Int, height: Int, dpi: Int) = -1
        }
        val e = runCatching { AgentDisplay(device, 720, 1280, 320) }.exceptionOrNull()
        assertTrue(e is IllegalStateException)
    }

    @Test
    fun pipFractionsClampToTheLastPixel() {
        assertEquals(1079, PipInput.toPixelX(1.0f, 1080))
        assertEquals(0, PipInput.toPixelY(-0.5f, 2400))
        assertEquals(0, PipInput.toPixelX(0.5f, 0))
    }

    @Test
    fun frameSignaturesDifferOnlyOnVisibleChange() {
        val black = FrameMath.lumaGrid(100, 200) { _, _ -> Color.BLACK }
        val white = FrameMath.lumaGrid(100, 200) { _, _ -> Color.WHITE }
        // One pixel is far below the visible-change share.
        val speck = FrameMath.lumaGrid(100, 200) { x, y -> if (x == 50 && y == 100) Color.WHITE else Color.BLACK }
        assertTrue(FrameMath.differs(black, white))
        assertFalse(FrameMath.differs(black, black.copyOf()))
        assertTrue(FrameMath.differs(null, black))
        assertFalse(FrameMath.differs(null, null))
        assertTrue(FrameMath.isBlack(100, 200) { _, _ -> Color.BLACK })
        assertFalse(FrameMath.isBlack(100, 200) { _, _ -> Color.WHITE })
        assertFalse(FrameMath.differs(black, speck))
    }
}
