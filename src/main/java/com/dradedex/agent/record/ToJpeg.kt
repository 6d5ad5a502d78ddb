package com.dradedex.agent.record

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream

private const val JPEG_QUALITY = 80

/** Re-encodes a screen image as JPEG for the run record; bytes that don't decode are kept as they are. */
internal fun toJpeg(image: ByteArray): ByteArray {
    val bitmap = BitmapFactory.decodeByteArray(image, 0, image.size) ?: return image
    return try {
        ByteArrayOutputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
            out.toByteArray()
        }
    } finally {
        bitmap.recycle()
    }
}
