package com.dradedex.agent.cap.sandbox

import android.content.Context
import android.media.MediaScannerConnection
import android.os.Environment
import com.dradedex.agent.core.cap.sandbox.ShareRules
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves a file from the sandbox to the user's Downloads/Hana folder. The copy is written under
 * a pending name and renamed when whole; [cleanPending] drops copies a crash left half-written.
 */
class ShareExporter(
    private val context: Context,
    private val folder: () -> File = {
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Hana")
    },
) {
    /** Copies [file] as [name] (a free variant of it); returns the name it was saved as. */
    suspend fun export(file: File, name: String): String = withContext(Dispatchers.IO) {
        val dir = folder().apply { mkdirs() }
        val saved = freeName(dir, name)
        val pending = File(dir, PENDING + saved)
        try {
            file.inputStream().use { input -> pending.outputStream().use { input.copyTo(it) } }
            val target = File(dir, saved)
            if (!pending.renameTo(target)) throw java.io.IOException("cannot save $saved")
            MediaScannerConnection.scanFile(context, arrayOf(target.path), null, null)
        } finally {
            pending.delete()
        }
        saved
    }

    /** Removes pending copies left over from an interrupted export. */
    suspend fun cleanPending() = withContext(Dispatchers.IO) {
        folder().listFiles().orEmpty().filter { it.name.startsWith(PENDING) }.forEach { it.delete() }
    }

    private fun freeName(dir: File, name: String): String {
        if (!File(dir, name).exists()) return name
        val dot = name.lastIndexOf('.').takeIf { it > 0 } ?: name.length
        var i = 2
        while (true) {
            val n = ShareRules.fitName(name.substring(0, dot) + " ($i)" + name.substring(dot))
            if (!File(dir, n).exists()) return n
            i++
        }
    }

    private companion object {
        const val PENDING = ".pending-"
    }
}
