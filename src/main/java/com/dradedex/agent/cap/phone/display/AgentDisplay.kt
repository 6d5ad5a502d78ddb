/*
 * Creates a virtual display through the shell that renders into an ImageReader, and turns its
 * frames into a small preview flow plus a full-resolution copy. Image-available callbacks arrive
 * on a dedicated handler thread and are throttled by schedule, which runs processLatest at most
 * once per FRAME_INTERVAL_MS. processLatest copies the newest image into a reused full bitmap,
 * publishes a fresh preview and bumps frameSeq. The latest* readers share frameLock with that path
 * and cache derived values keyed by frameSeq. release, or a failed init, stops pending work, then
 * closes the reader and frees the bitmap on the handler thread before it quits.
 */
package com.dradedex.agent.cap.phone.display

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import com.dradedex.agent.core.visual.FrameGrid
import com.dradedex.agent.shell.IHanaShell
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * One virtual display, resident in shell for both preview and agent control.
 */
class AgentDisplay(
    private val shell: IHanaShell,
    val width: Int,
    val height: Int,
    dpi: Int,
) {
    /**
     * Set in init; a negative id from the shell is treated as failure.
     */
    val displayId: Int

    private val thread: HandlerThread = HandlerThread("agent-display").apply { start() }
    private val handler = Handler(thread.looper)
    private val reader: ImageReader =
        ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)

    val pipInput: PipInput by lazy { DisplayPipInput(shell, this) }

    private val _frames = MutableStateFlow<Bitmap?>(null)
    val frames: StateFlow<Bitmap?> = _frames.asStateFlow()

    /**
     * Incremented under frameLock once per published preview, and used as the key for the three
     * caches below.
     */
    @Volatile var frameSeq: Long = 0
        private set
    @Volatile var lastFrameUptimeMs: Long = 0
        private set

    private val frameLock = Any()
    /**
     * May be wider than width because of row padding; hasFrame stays false until the first copy
     * and again after close.
     */
    private var fullFrame: Bitmap? = null
    private var hasFrame = false
    /**
     * -1 never equals frameSeq, which starts at 0 and only grows, so the first call always
     * computes.
     */
    private var cachedSigSeq = -1L
    private var cachedSignature: IntArray? = null
    private var cachedBlackSeq = -1L
    private var cachedBlack: Boolean? = null
    private var cachedGridSeq = -1L
    private var cachedGrid: FrameGrid? = null
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val previewWidth = PREVIEW_MAX_WIDTH.coerceAtMost(width)
    /**
     * Example: 1080x2400 gives previewWidth 360 and previewHeight 2400*360/1080 = 800.
     */
    private val previewHeight = (height * previewWidth / width).coerceAtLeast(1)

    /**
     * Touched only on the handler thread, where both the listener and process run, so no lock is
     * needed.
     */
    private var pending = false
    private var lastProcessedAt = 0L
    @Volatile private var released = false
    private val process = Runnable {
        pending = false
        lastProcessedAt = SystemClock.uptimeMillis()
        processLatest()
    }

    init {
        reader.setOnImageAvailableListener({ schedule() }, handler)
        displayId = try {
            shell.createDisplay(reader.surface, width, height, dpi)
        } catch (t: Throwable) {
            // Stops the thread and closes the reader so nothing is left running when the
            // constructor throws.
            closeLocal()
            throw t
        }
        if (displayId < 0) {
            closeLocal()
            throw IllegalStateException("createDisplay failed")
        }
    }

    private fun schedule() {
        if (pending || released) return
        pending = true
        // Example: processed at 1000 ms, now 1040 ms, so the run is delayed 60 ms; a negative wait
        // posts at once.
        val waitMs = lastProcessedAt + FRAME_INTERVAL_MS - SystemClock.uptimeMillis()
        if (waitMs > 0) handler.postDelayed(process, waitMs) else handler.post(process)
    }

    private fun processLatest() {
        if (released) return
        // Older queued images are dropped; a null or failed acquire leaves all state unchanged.
        val image = runCatching { reader.acquireLatestImage() }.getOrNull() ?: return
        try {
            val plane = image.planes[0]
            // Rows may be padded, so the full bitmap is as wide as the row stride in pixels.
            val stride = plane.rowStride / plane.pixelStride
            synchronized(frameLock) {
                // Reused only while the stride matches, e.g. rowStride 4352 / pixelStride 4 = 1088
                // pixels for a 1080-wide display.
                val full = fullFrame?.takeIf { it.width == stride }
                    ?: run {
                        fullFrame?.recycle()
                        Bitmap.createBitmap(stride, height, Bitmap.Config.ARGB_8888)
                            .also { fullFrame = it }
                    }
                // Rewind so the copy reads from the start of the buffer.
                full.copyPixelsFromBuffer(plane.buffer.rewind())
                hasFrame = true

                // A new bitmap each frame, so a preview already handed to collectors is never
                // drawn over.
                val preview = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888)
                Canvas(preview).drawBitmap(
                    full,
                    Rect(0, 0, width, height),
                    Rect(0, 0, previewWidth, previewHeight),
                    paint,
                )

                _frames.value = preview
                frameSeq += 1
                lastFrameUptimeMs = SystemClock.uptimeMillis()
            }
        } finally {
            // Frees the image slot; the reader holds at most 2 images.
            image.close()
        }
    }

    /**
     * Compresses a private copy at quality 85 and recycles that copy once the bytes exist; null
     * before the first frame.
     */
    fun latestFramePng(): ByteArray? {
        val frame = latestFrameBitmap() ?: return null
        return try {
            val stream = ByteArrayOutputStream()
            frame.compress(Bitmap.CompressFormat.JPEG, 85, stream)
            stream.toByteArray()
        } finally {
            frame.recycle()
        }
    }

    fun latestFrameBitmap(): Bitmap? = synchronized(frameLock) {
        // The copy is cropped to width x height, dropping padding, and belongs to the caller.
        fullFrame?.takeIf { hasFrame }?.let { Bitmap.createBitmap(it, 0, 0, width, height) }
    }

    fun latestSignature(): IntArray? = synchronized(frameLock) {
        val frame = _frames.value ?: return null
        // A cached value is reused only for the same frameSeq; a failed computation is not cached,
        // so the next call retries.
        if (cachedSigSeq == frameSeq) cachedSignature?.let { return it }
        val signature = runCatching { FrameMath.lumaGrid(frame.width, frame.height, frame::getPixel) }.getOrNull()
        if (signature != null) {
            cachedSigSeq = frameSeq
            cachedSignature = signature
        }
        signature
    }

    fun latestIsBlack(): Boolean? = synchronized(frameLock) {
        val frame = _frames.value ?: return null
        if (cachedBlackSeq == frameSeq) cachedBlack?.let { return it }
        val black = runCatching { FrameMath.isBlack(frame.width, frame.height, frame::getPixel) }.getOrNull()
        if (black != null) {
            cachedBlackSeq = frameSeq
            cachedBlack = black
        }
        black
    }

    fun latestFrameGrid(): FrameGrid? = synchronized(frameLock) {
        val frame = _frames.value ?: return null
        if (cachedGridSeq == frameSeq) cachedGrid?.let { return it }
        val grid = runCatching { FrameGrid.sample(frame.width, frame.height, frame::getPixel) }.getOrNull()
        if (grid != null) {
            cachedGridSeq = frameSeq
            cachedGrid = grid
        }
        grid
    }

    fun release() {
        if (released) return
        released = true
        // A shell failure is ignored so local cleanup still runs.
        runCatching { shell.releaseDisplay(displayId) }
        closeLocal()
        _frames.value = null
    }

    private fun closeLocal() {
        released = true
        // Drops a pending process run first; the reader and bitmap are then freed on the handler
        // thread, after any processLatest already running there, and quitSafely still delivers
        // this already-due message.
        handler.removeCallbacksAndMessages(null)
        handler.post {
            reader.close()
            synchronized(frameLock) {
                fullFrame?.recycle()
                fullFrame = null
                hasFrame = false
            }
        }
        thread.quitSafely()
    }

    private companion object {
        /**
         * Caps processing at about 10 frames per second.
         */
        const val FRAME_INTERVAL_MS = 100L
        const val PREVIEW_MAX_WIDTH = 360
    }
}
