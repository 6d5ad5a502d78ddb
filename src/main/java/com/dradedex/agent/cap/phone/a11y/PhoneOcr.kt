package com.dradedex.agent.cap.phone.a11y

import android.graphics.Bitmap
import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.dradedex.agent.core.uistate.VisibleTextLine
import com.dradedex.agent.core.uistate.normalize
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * On-device OCR with ML Kit: the Chinese recognizer first, the Latin recognizer
 * as a fallback when it fails.
 *
 * Recognition is asynchronous; see [read] for who recycles the bitmap.
 */
object PhoneOcr {

    private const val TAG = "PhoneOcr"

    /** Primary recognizer; the Latin one below is used when it fails (see [doRead]). */
    private val chinese: TextRecognizer by lazy {
        // Clients are created lazily on first use, so loading this object alone does not start ML
        // Kit.
        TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
    }

    private val latin: TextRecognizer by lazy {
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    }

    /** Pre-warms the Chinese recognizer by running it once on a tiny blank bitmap.
     * A failed warm-up is only logged. */
    fun warmUp() {
        try {
            val bm = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)
            val img = InputImage.fromBitmap(bm, 0)
            // Recycle only in the completion listener, because process() is asynchronous and still
            // reads the bitmap after this call returns.
            chinese.process(img).addOnCompleteListener {
                try { bm.recycle() } catch (_: Exception) {}
                Log.i(TAG, "PhoneOcr warmed up")
            }
        } catch (e: Exception) {
            Log.w(TAG, "warmUp failed", e)
        }
    }

    /**
     * Recognize [bitmap] into normalized text lines.
     *
     * With [recycle] (the default) the bitmap is recycled once recognition ends
     * or fails, even after a timeout; callers that still need the bitmap afterwards pass
     * recycle=false and own its lifecycle themselves. Recycle failures are ignored.
     * A recognition that takes longer than 3.5s yields an empty list.
     */
    suspend fun read(
        bitmap: Bitmap,
        recycle: Boolean = true,
    ): List<VisibleTextLine> {
        // Hard deadline so a stalled recognition callback cannot hang the caller.
        return withTimeoutOrNull(3500L) { doRead(bitmap, recycle) }
            ?: run {
                android.util.Log.w(TAG, "OCR recognition timed out after 3.5s")
                // ML Kit may still be reading the bitmap; its completion listener recycles it.
                // A timeout returns the same empty list as a screen with no text.
                emptyList()
            }
    }

    private suspend fun doRead(
        bitmap: Bitmap,
        recycle: Boolean = true,
    ): List<VisibleTextLine> {
        val image =
            try {
                InputImage.fromBitmap(bitmap, 0)
            } catch (e: Exception) {
                if (recycle) {
                    try {
                        bitmap.recycle()
                    } catch (_: Exception) {
                    }
                }
                // Rethrown after recycling, and read does not catch it, so the caller receives the
                // exception.
                throw e
            }
        // The timeout in read cancels this continuation, but ML Kit listeners can still fire
        // later. Every resume is guarded by isActive so a late result is dropped instead of
        // resuming a cancelled continuation.
        return suspendCancellableCoroutine { cont ->
            chinese.process(image).addOnCompleteListener { primary ->
                if (primary.isSuccessful && primary.result != null) {
                    // Lines are extracted before recycling, since extractLines reads the bitmap's
                    // width and height.
                    val lines = extractLines(bitmap, primary.result!!)
                    if (recycle) {
                        try {
                            bitmap.recycle()
                        } catch (_: Exception) {
                        }
                    }
                    if (cont.isActive) cont.resume(lines)
                } else {
                    // Retry the same image with the Latin recognizer.
                    Log.w(TAG, "primary Chinese OCR failed, falling back to Latin", primary.exception)
                    // process() can throw synchronously. The catch below resumes the continuation
                    // so the caller does not sit until the timeout.
                    try {
                        latin.process(image).addOnCompleteListener { fb ->
                            val lines = if (fb.isSuccessful && fb.result != null) extractLines(bitmap, fb.result!!) else null
                            if (recycle) {
                                try { bitmap.recycle() } catch (_: Exception) {}
                            }
                            // Recycling above still runs after the caller has timed out, so a late
                            // fallback releases the bitmap.
                            if (!cont.isActive) return@addOnCompleteListener
                            if (lines != null) {
                                cont.resume(lines)
                            } else {
                                cont.resumeWithException(IllegalStateException("text recognition failed", fb.exception))
                            }
                        }
                    } catch (e: Exception) {
                        if (recycle) {
                            try { bitmap.recycle() } catch (_: Exception) {}
                        }
                        if (cont.isActive) cont.resumeWithException(e)
                    }
                }
            }
        }
    }

    private fun extractLines(
        bitmap: Bitmap,
        text: Text,
    ): List<VisibleTextLine> {
        val out = ArrayList<VisibleTextLine>()
        for (block in text.textBlocks) {
            for (line in block.lines) {
                // Lines without a bounding box are dropped because their bounds cannot be
                // normalized.
                val box = line.boundingBox ?: continue
                val t = line.text.trim()
                if (t.isEmpty()) continue
                // A confidence of zero or less is stored as null, meaning unknown.
                out.add(
                    VisibleTextLine(
                        text = t,
                        boundsNorm =
                            listOf(
                                normalize(box.left, bitmap.width),
                                normalize(box.top, bitmap.height),
                                normalize(box.right, bitmap.width),
                                normalize(box.bottom, bitmap.height),
                            ),
                        confidence = line.confidence?.takeIf { it > 0f },
                    ),
                )
            }
        }
        return out
    }
}
