/*
 * Decodes encoded image bytes into Android bitmaps to measure, hash, shrink to JPEG, crop, scale,
 * annotate and test them for blackness. Box coordinates arrive on a 0–999 grid and reach pixels
 * through toPx, so callers need not know the resolution. Most operations run inside use, which
 * decodes the source and recycles it afterwards, while derived bitmaps are encoded by pngFinally,
 * which recycles them after compressing. The Bitmap overload of isMostlyBlack leaves recycling to
 * its caller.
 */
package com.dradedex.agent.vision

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import com.dradedex.agent.core.vision.ImageOps
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

/**
 * [ImageOps] over `android.graphics`. Every bitmap is recycled in a `finally`.
 */
object BitmapImageOps : ImageOps {

    /** Decode for pixel work; throws on bytes BitmapFactory can't decode. */
    private fun decode(img: ByteArray): Bitmap =
        BitmapFactory.decodeByteArray(img, 0, img.size)
            ?: throw IllegalArgumentException("not a decodable image")

    /**
     * The bitmap is recycled even when block throws, so block must not return or keep the bitmap
     * itself.
     */
    private inline fun <T> use(img: ByteArray, block: (Bitmap) -> T): T {
        val bitmap = decode(img)
        try {
            return block(bitmap)
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * Recycles its receiver, so it is only called on copies or derived bitmaps, never on the
     * source that use will recycle.
     */
    private fun Bitmap.pngFinally(): ByteArray = try {
        val out = ByteArrayOutputStream()
        compress(Bitmap.CompressFormat.PNG, 100, out)
        out.toByteArray()
    } finally {
        recycle()
    }

    /**
     * [0, 999] coordinate → pixel: `round(coord * (size - 1) / 999)` clamped `[0, size-1]` —
     * keeps corner coords in-bounds.
     */
    private fun toPx(n: Int, size: Int): Int =
        (n * (size - 1) / 999.0).roundToInt().coerceIn(0, size - 1)

    override fun size(img: ByteArray): Pair<Int, Int> {
        // Only the header is read, so no pixels are allocated; an undecodable input leaves the out
        // sizes non-positive and require throws IllegalArgumentException.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(img, 0, img.size, opts)
        require(opts.outWidth > 0 && opts.outHeight > 0) { "not a decodable image" }
        return opts.outWidth to opts.outHeight
    }

    override fun aHash(img: ByteArray): Long = use(img) { src ->
        val w = src.width
        val h = src.height
        val sum = LongArray(64)
        val count = IntArray(64)
        val row = IntArray(w)
        for (y in 0 until h) {
            src.getPixels(row, 0, w, 0, y, w, 1)
            // Integer division maps row y to one of 8 bands, times 8 for the cell's first index;
            // e.g. h=100, y=60 gives band 4, index 32.
            val rowIdx = y * 8 / h * 8
            for (x in 0 until w) {
                // Same banding across columns: w=50, x=49 gives 392/50 = 7, the last column.
                val idx = rowIdx + x * 8 / w
                sum[idx] += luma(row[x]); count[idx]++
            }
        }
        // 8×8 block-average luma; bit i is set when cell i is at or above the mean, bit 0 = top-left.
        val avg = DoubleArray(64) { if (count[it] == 0) 0.0 else sum[it].toDouble() / count[it] }
        val mean = avg.sum() / 64.0
        var hash = 0L
        for (i in 0 until 64) if (avg[i] >= mean) hash = hash or (1L shl i)
        hash
    }

    override fun toJpeg(img: ByteArray, maxSide: Int, quality: Int): ByteArray {
        // Subsample during decode so a huge screenshot never materialises at full size.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(img, 0, img.size, bounds)
        val longSide = maxOf(bounds.outWidth, bounds.outHeight)
        val opts = BitmapFactory.Options()
        // Subsampling starts only past twice maxSide, and sample doubles while the reduced side
        // still reaches maxSide; e.g. longSide 4000, maxSide 1000: 2000 gives 2, 1000 gives 4, 500
        // stops, so decoding yields a 1000px long side.
        if (maxSide > 0 && longSide > maxSide * 2) {
            var sample = 1
            while (longSide / (sample * 2) >= maxSide) sample *= 2
            opts.inSampleSize = sample
        }
        val full = BitmapFactory.decodeByteArray(img, 0, img.size, opts)
            ?: throw IllegalArgumentException("not a decodable image")
        try {
            val src = full
            val factor = maxSide.toDouble() / maxOf(src.width, src.height)
            val bmp = if (factor < 1.0) {
                Bitmap.createScaledBitmap(
                    src,
                    maxOf(1, (src.width * factor).roundToInt()),
                    maxOf(1, (src.height * factor).roundToInt()),
                    true,
                )
            } else src
            try {
                val out = ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)
                return out.toByteArray()
            } finally {
                // When no scaling happened bmp is src, which the outer finally recycles, so it is
                // skipped here to avoid recycling it twice.
                if (bmp !== src) bmp.recycle()
            }
        } finally {
            full.recycle()
        }
    }

    override fun drawFrame(
        img: ByteArray, box: IntArray, expandPx: Int, strokePx: Int,
    ): ByteArray = use(img) { src ->
        require(box.size == 4) { "box must be [l, t, r, b]" }
        // Drawing needs a mutable bitmap, so an ARGB_8888 copy is made; pngFinally recycles the
        // copy and use recycles the source.
        val mutable = src.copy(Bitmap.Config.ARGB_8888, true)
        val half = strokePx / 2f
        // A stroke is centred on the rectangle's edge, so insetting by half the stroke keeps the
        // line inside the expanded box, and +1 makes right and bottom inclusive; e.g. left coord
        // 500 on width 1000 gives pixel 500, and with expandPx 4 and stroke 6 the edge sits at
        // 499, painting 496 to 502.
        val rect = RectF(
            toPx(box[0], mutable.width) - expandPx + half,
            toPx(box[1], mutable.height) - expandPx + half,
            toPx(box[2], mutable.width) + 1 + expandPx - half,
            toPx(box[3], mutable.height) + 1 + expandPx - half,
        )
        val paint = Paint().apply {
            color = Color.RED
            style = Paint.Style.STROKE
            strokeWidth = strokePx.toFloat()
        }
        Canvas(mutable).drawRect(rect, paint)
        mutable.pngFinally()
    }

    override fun crop(img: ByteArray, box: IntArray): ByteArray = use(img) { src ->
        require(box.size == 4) { "box must be [l, t, r, b]" }
        val l = toPx(box[0], src.width)
        val t = toPx(box[1], src.height)
        val r = toPx(box[2], src.width)
        val b = toPx(box[3], src.height)
        // Bounds are inclusive, so l == r still gives a one-pixel crop, while reversed boxes are
        // rejected.
        require(r >= l && b >= t) { "empty box" }
        // e.g. box 0..999 on a 640px width maps to pixels 0..639, a crop 640 wide.
        Bitmap.createBitmap(src, l, t, r - l + 1, b - t + 1).pngFinally()
    }

    override fun scale(img: ByteArray, factor: Double): ByteArray = use(img) { src ->
        require(factor > 0) { "factor must be positive" }
        Bitmap.createScaledBitmap(
            src,
            maxOf(1, (src.width * factor).roundToInt()),
            maxOf(1, (src.height * factor).roundToInt()),
            true,
        ).pngFinally()
    }

    override fun pixels(img: ByteArray): IntArray = use(img) { src ->
        IntArray(src.width * src.height).also { src.getPixels(it, 0, src.width, 0, 0, src.width, src.height) }
    }

    /** Rec. 601 luma of an ARGB pixel (0–255) — the same integer weights [aHash] uses. */
    private fun luma(c: Int): Int =
        (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000

    // isMostlyBlack: sample a coarse grid (stride of size / 64 per axis) rather than every pixel;
    // only the black-screen verdict is needed, not an exact histogram. A frame counts as black
    // when ≥ 98% of sampled pixels are very dark.
    private const val BLACK_LUMA = 16          // luma below this counts as "near-black"
    private const val BLACK_SHARE = 0.98       // fraction of sampled pixels that must be near-black
    private const val SAMPLE_SIDE = 64         // target samples along each axis

    override fun isMostlyBlack(img: ByteArray): Boolean = use(img) { src -> isMostlyBlack(src) }

    /**
     * A recycled or empty bitmap reports false rather than throwing.
     */
    fun isMostlyBlack(bmp: Bitmap): Boolean {
        if (bmp.isRecycled || bmp.width <= 0 || bmp.height <= 0) return false
        // e.g. 1080×2400 gives steps 16 and 37, so 68 columns × 65 rows = 4420 samples, and at
        // least 4332 must be dark.
        val stepX = maxOf(1, bmp.width / SAMPLE_SIDE)
        val stepY = maxOf(1, bmp.height / SAMPLE_SIDE)
        var total = 0
        var dark = 0
        var y = 0
        while (y < bmp.height) {
            var x = 0
            while (x < bmp.width) {
                total++
                if (luma(bmp.getPixel(x, y)) < BLACK_LUMA) dark++
                x += stepX
            }
            y += stepY
        }
        return total > 0 && dark >= total * BLACK_SHARE
    }

    override fun drawVisualMarks(
        img: ByteArray,
        marks: List<Pair<Int, IntArray>>,
    ): ByteArray = use(img) { src ->
        if (marks.isEmpty()) return@use img
        val bmp = src.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(bmp)
        // Badges: near-black fill with amber (#FFD600) border and text; boxes in half-transparent amber
        val bgPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = Color.parseColor("#E6000000") // 90% black
        }
        val borderPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = 2f
            color = Color.parseColor("#FFFFD600")
        }
        val labelPaint = Paint().apply {
            isAntiAlias = true
            color = Color.parseColor("#FFFFD600")
            // 2.4% of the width, e.g. 25.9 at 1080px, never below 18.
            textSize = maxOf(18f, bmp.width * 0.024f)
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
        }
        val boxPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = 3f
            color = Color.parseColor("#80FFD600") // 50% amber transparent
        }

        for ((index, coords) in marks) {
            // Marks without exactly four coordinates are skipped without error.
            if (coords.size != 4) continue
            val l = toPx(coords[0], bmp.width).toFloat()
            val t = toPx(coords[1], bmp.height).toFloat()
            val r = toPx(coords[2], bmp.width).toFloat()
            val b = toPx(coords[3], bmp.height).toFloat()

            // Stroke the mark's bounding box
            canvas.drawRect(RectF(l, t, r + 1f, b + 1f), boxPaint)

            // Index badge above the box, clamped inside the bitmap
            val labelText = "[$index]"
            val textWidth = labelPaint.measureText(labelText)
            val badgeW = textWidth + 12f
            val badgeH = labelPaint.textSize + 8f

            // The badge starts at the box's left edge but is pulled left so its right edge stays
            // within the bitmap.
            val cx = l.coerceIn(0f, bmp.width - badgeW)
            // The badge sits above the box; a box touching the top pushes it down to y = 0,
            // overlapping the box.
            val cy = (t - badgeH).coerceAtLeast(0f)

            val badgeRect = RectF(cx, cy, cx + badgeW, cy + badgeH)
            canvas.drawRoundRect(badgeRect, 6f, 6f, bgPaint)
            canvas.drawRoundRect(badgeRect, 6f, 6f, borderPaint)

            // Center text baseline inside badge
            val fontMetrics = labelPaint.fontMetrics
            // Font top is negative and bottom positive relative to the baseline, so subtracting
            // their mean from the centre centres the glyphs vertically.
            val baseline = badgeRect.centerY() - (fontMetrics.top + fontMetrics.bottom) / 2f
            canvas.drawText(labelText, badgeRect.centerX(), baseline, labelPaint)
        }
        bmp.pngFinally()
    }
}
