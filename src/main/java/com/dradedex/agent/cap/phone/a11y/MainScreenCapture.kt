package com.dradedex.agent.cap.phone.a11y

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.accessibility.AccessibilityWindowInfo
import com.dradedex.agent.core.userscreen.ScreenContent
import com.dradedex.agent.core.userscreen.UserScreenLine
import java.io.ByteArrayOutputStream

/**
 * A capture of the user's main screen to share with a message: which apps it shows, and the
 * picture (system bars cut off, password fields and codes blacked out) with the text read off it.
 */
object MainScreenCapture {
    private const val JPEG_QUALITY = 80

    /** The shared picture and what was read off it. */
    class Shot(val jpeg: ByteArray, val screen: ScreenContent)

    sealed interface Result {
        data class Captured(val shot: Shot) : Result

        /** No picture: the platform's screenshot error code, or nothing left after the bars. */
        data class Failed(val code: Int) : Result
    }

    /** The packages of the application windows on the main screen; null when none can be read. */
    fun sourcePackages(accessibility: ScreenAccessibility): Set<String>? {
        val windows = runCatching { accessibility.mainWindows() }.getOrNull() ?: return null
        val packages = ScreenReader.contentWindows(windows)
            .filter { it.type == AccessibilityWindowInfo.TYPE_APPLICATION }
            .mapNotNull { it.root?.packageName?.toString() }
            .toSet()
        return packages.ifEmpty { null }
    }

    /**
     * Builds the shared screen from [shot] and [read]: the band between [insetTop] and
     * [insetBottom] is kept, the read's privacy masks are painted black, and the lines are the
     * read's element names at their positions in the kept band. [label] names the top app.
     * The shot's bitmap is recycled.
     */
    fun build(
        accessibility: ScreenAccessibility,
        shot: ScreenAccessibility.MainShot,
        read: ScreenRead,
        insetTop: Int,
        insetBottom: Int,
        label: (String) -> String,
    ): Result {
        val source = when (shot) {
            is ScreenAccessibility.MainShot.Failed -> return Result.Failed(shot.code)
            is ScreenAccessibility.MainShot.Ok -> shot.bitmap
        }
        try {
            val top = insetTop.coerceIn(0, source.height)
            val bottom = (source.height - insetBottom).coerceIn(top, source.height)
            if (bottom <= top) return Result.Failed(ScreenAccessibility.ERROR_NO_BITMAP)
            val band = Bitmap.createBitmap(source.width, bottom - top, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(band)
            canvas.drawBitmap(source, Rect(0, top, source.width, bottom), Rect(0, 0, source.width, bottom - top), null)
            val black = Paint().apply { color = Color.BLACK; style = Paint.Style.FILL }
            for (mask in read.privacyMasks) {
                canvas.drawRect(Rect(mask).apply { offset(0, -top) }, black)
            }
            val jpeg = ByteArrayOutputStream().use { out ->
                band.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
                out.toByteArray()
            }
            band.recycle()
            val lines = read.entries
                .map { it.element }
                .filter { !it.secret && it.name.isNotBlank() && it.centerY in top until bottom }
                .map { UserScreenLine(it.centerX, it.centerY - top, it.name) }
            val pkg = read.topPackage
            val app = pkg?.let(label) ?: sourcePackages(accessibility)?.firstOrNull()?.let(label).orEmpty()
            return Result.Captured(Shot(jpeg, ScreenContent(app, pkg, lines)))
        } finally {
            source.recycle()
        }
    }
}
