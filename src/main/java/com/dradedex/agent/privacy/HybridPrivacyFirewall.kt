/*
 * Android-side wrapper around the core hybrid privacy firewall. Text, screen JSON and region
 * planning calls pass straight through to the core. The bitmap paths first plan regions from OCR
 * lines and UI elements, then mask pixels with the core pixel redactor and outline each masked
 * region. They can then downscale the result and compress it to bytes. None of these methods
 * recycles the caller's source bitmap; only intermediate copies made here are recycled.
 */
package com.dradedex.agent.privacy

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.dradedex.agent.cap.phone.a11y.PhoneOcr
import com.dradedex.agent.core.security.HybridSanitizeResult
import com.dradedex.agent.core.security.RedactionRegion
import com.dradedex.agent.core.uistate.UiElement
import com.dradedex.agent.core.uistate.VisibleTextLine
import java.io.ByteArrayOutputStream
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import com.dradedex.agent.core.security.HybridPrivacyFirewall as CoreHybridPrivacyFirewall

object HybridPrivacyFirewall {
    private const val DEFAULT_BLOCK_SIZE_PX = 16
    /**
     * The hex literal exceeds Int range, so it is a Long; toInt keeps its ARGB bits for use as the
     * mask fill handed to redactPixels.
     */
    private const val DEFAULT_MASK_COLOR = 0xFF111827.toInt()
    /**
     * Only used as the stroke colour of the region outlines drawn in redactBitmap.
     */
    private const val DEFAULT_BADGE_TEXT_COLOR = 0xFFF59E0B.toInt()

    fun isSensitivePackage(packageName: String?): Boolean {
        return CoreHybridPrivacyFirewall.isSensitivePackage(packageName)
    }

    fun sanitizeText(rawText: String, packageName: String? = null, force: Boolean = false): HybridSanitizeResult {
        return CoreHybridPrivacyFirewall.sanitizeText(rawText, packageName, force)
    }

    fun sanitizeScreenJson(jsonString: String, packageName: String? = null, force: Boolean = false): String {
        return CoreHybridPrivacyFirewall.sanitizeScreenJson(jsonString, packageName, force)
    }

    fun planVisualRedactions(
        ocrLines: List<VisibleTextLine>,
        uiElements: List<UiElement> = emptyList(),
        packageName: String? = null,
        force: Boolean = false
    ): List<RedactionRegion> {
        // Both redaction paths below call this first, so an empty plan means the image is left
        // alone.
        return CoreHybridPrivacyFirewall.planVisualRedactions(ocrLines, uiElements, packageName, force)
    }

    fun redactPixelBuffer(
        pixels: IntArray,
        width: Int,
        height: Int,
        ocrLines: List<VisibleTextLine>,
        uiElements: List<UiElement> = emptyList(),
        packageName: String? = null,
        force: Boolean = false,
        blockSize: Int = DEFAULT_BLOCK_SIZE_PX
    ): Pair<IntArray, List<RedactionRegion>> {
        val regions = planVisualRedactions(ocrLines, uiElements, packageName, force)
        // With nothing to mask, the caller's own array instance comes back rather than a copy.
        if (regions.isEmpty()) return pixels to emptyList()
        return CoreHybridPrivacyFirewall.redactPixels(pixels, width, height, regions, blockSize, DEFAULT_MASK_COLOR) to regions
    }

    fun redactBitmap(
        source: Bitmap,
        ocrLines: List<VisibleTextLine>,
        uiElements: List<UiElement> = emptyList(),
        packageName: String? = null,
        force: Boolean = false,
        blockSize: Int = DEFAULT_BLOCK_SIZE_PX
    ): BitmapRedactionResult {
        val regions = planVisualRedactions(ocrLines, uiElements, packageName, force)
        // Returning the source itself with modified false matters to redactAndEncode, which
        // compares identities to avoid recycling the caller's bitmap.
        if (regions.isEmpty() || source.isRecycled || source.width <= 0 || source.height <= 0) {
            return BitmapRedactionResult(source, emptyList(), false)
        }
        val width = source.width
        val height = source.height
        // A mutable ARGB_8888 copy lets getPixels, setPixels and Canvas work without touching the
        // source.
        val mutable = source.copy(Bitmap.Config.ARGB_8888, true)
        val pixels = IntArray(width * height)
        // A stride of width reads the whole image as contiguous rows into the array.
        mutable.getPixels(pixels, 0, width, 0, 0, width, height)
        val redacted = CoreHybridPrivacyFirewall.redactPixels(pixels, width, height, regions, blockSize, DEFAULT_MASK_COLOR)
        mutable.setPixels(redacted, 0, width, 0, 0, width, height)
        val canvas = Canvas(mutable)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            // For 1080x2400 this gives 1080 * 0.003 = 3.24 px; small images fall back to the 2 px
            // floor.
            strokeWidth = max(2f, min(width, height) * 0.003f)
            color = DEFAULT_BADGE_TEXT_COLOR
        }
        // Region bounds are normalized to 0..999; outline each masked area.
        regions.forEach { region ->
            val left = region.bounds[0] * (width - 1) / 999f
            val top = region.bounds[1] * (height - 1) / 999f
            val right = region.bounds[2] * (width - 1) / 999f
            val bottom = region.bounds[3] * (height - 1) / 999f
            // Zero-area or inverted boxes are not outlined.
            if (right > left && bottom > top) {
                canvas.drawRoundRect(RectF(left, top, right, bottom), 6f, 6f, paint)
            }
        }
        // The returned copy is a new bitmap that the caller now owns.
        return BitmapRedactionResult(bitmap = mutable, regions = regions, modified = true)
    }

    fun redactAndEncode(
        source: Bitmap,
        ocrLines: List<VisibleTextLine>,
        uiElements: List<UiElement> = emptyList(),
        packageName: String? = null,
        force: Boolean = false,
        maxSide: Int = 1280,
        quality: Int = 80,
        format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
        blockSize: Int = DEFAULT_BLOCK_SIZE_PX
    ): EncodedRedactedScreenshot {
        val redacted = redactBitmap(source, ocrLines, uiElements, packageName, force, blockSize)
        val bitmap = redacted.bitmap
        var scaled: Bitmap? = null
        return try {
            // Example: 1080x2400 with maxSide 1280 gives scale 0.5333, so the target is 576x1280;
            // a maxSide of 0 or less disables scaling.
            val output = if (maxSide > 0 && max(bitmap.width, bitmap.height) > maxSide) {
                val scale = maxSide.toDouble() / max(bitmap.width, bitmap.height).toDouble()
                val targetWidth = max(1, (bitmap.width * scale).roundToInt())
                val targetHeight = max(1, (bitmap.height * scale).roundToInt())
                Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true).also { scaled = it }
            } else {
                bitmap
            }
            val bytes = ByteArrayOutputStream().use { stream ->
                output.compress(format, quality.coerceIn(1, 100), stream)
                stream.toByteArray()
            }
            // linkedSetOf removes duplicate categories while keeping first-seen order.
            EncodedRedactedScreenshot(bytes, redacted.regions, redacted.regions.mapTo(linkedSetOf()) { it.category }, redacted.modified)
        } finally {
            // The identity checks keep the scaled result from being recycled when it is the same
            // object as the redacted or source bitmap.
            scaled?.let { if (it !== bitmap && it !== source) it.recycle() }
            // The redacted copy is released once encoded; when redactBitmap returned the source
            // unchanged, nothing is recycled.
            if (bitmap !== source && !bitmap.isRecycled) bitmap.recycle()
        }
    }

    /**
     * Best-effort OCR path: if OCR fails, redaction proceeds with the UI elements only.
     * The source bitmap is never recycled here and remains owned by the caller.
     */
    suspend fun scanWithOcrAndEncode(
        source: Bitmap,
        uiElements: List<UiElement> = emptyList(),
        packageName: String? = null,
        force: Boolean = false,
        maxSide: Int = 1280,
        quality: Int = 80,
        ocrReader: suspend (Bitmap) -> List<VisibleTextLine> = { bitmap ->
            runCatching { PhoneOcr.read(bitmap, false) }.getOrElse { if (it is CancellationException) throw it; emptyList() }
        }
    ): EncodedRedactedScreenshot {
        // Cancellation is rethrown so coroutine cancellation still propagates; any other failure
        // yields no OCR lines. blockSize is not forwarded, so the 16 px default applies.
        val ocrLines = runCatching { ocrReader(source) }.getOrElse { if (it is CancellationException) throw it; emptyList() }
        return redactAndEncode(source, ocrLines, uiElements, packageName, force, maxSide, quality)
    }
}
