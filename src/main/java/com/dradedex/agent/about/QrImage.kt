package com.dradedex.agent.about

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.io.OutputStream

/** The user group's QR code as a picture, saved into the phone's Pictures so it can be scanned from the gallery. */
object QrImage {
    private const val TAG = "HanaQr"
    const val FILE_NAME = "hana-group-qr.png"
    const val FOLDER = "Hana"

    /** Pixels per module; the code keeps the four-module quiet zone around it. */
    private const val SCALE = 12
    private const val QUIET = 4

    /** Draws the QR code of [content], black on white. */
    private fun bitmap(content: String = HanaLinks.GROUP): Bitmap {
        val qr = QrCode.encode(content)
        val side = (qr.size + QUIET * 2) * SCALE
        val pixels = IntArray(side * side) { Color.WHITE }
        for (y in 0 until qr.size) for (x in 0 until qr.size) {
            if (!qr.modules[y][x]) continue
            for (dy in 0 until SCALE) {
                val row = ((y + QUIET) * SCALE + dy) * side + (x + QUIET) * SCALE
                pixels.fill(Color.BLACK, row, row + SCALE)
            }
        }
        return Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888)
    }

    /** Saves the group QR code as Pictures/Hana/hana-group-qr.png; false when it could not be written. */
    fun saveToPictures(context: Context): Boolean =
        runCatching {
            val image = bitmap()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) saveToMediaStore(context, image) else saveToFolder(context, image)
        }.onFailure { Log.w(TAG, "cannot save the group QR code", it) }.getOrDefault(false)

    private fun saveToMediaStore(context: Context, image: Bitmap): Boolean {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, FILE_NAME)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/$FOLDER")
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values) ?: return false
        val written = runCatching { resolver.openOutputStream(uri)?.use { write(image, it) } ?: false }.getOrDefault(false)
        if (!written) {
            resolver.delete(uri, null, null)
            return false
        }
        resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
        return true
    }

    @Suppress("DEPRECATION")
    private fun saveToFolder(context: Context, image: Bitmap): Boolean {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER)
        if (!dir.isDirectory && !dir.mkdirs()) return false
        val file = File(dir, FILE_NAME)
        if (!file.outputStream().use { write(image, it) }) return false
        MediaScannerConnection.scanFile(context, arrayOf(file.path), arrayOf("image/png"), null)
        return true
    }

    private fun write(image: Bitmap, out: OutputStream): Boolean = image.compress(Bitmap.CompressFormat.PNG, 100, out)
}
