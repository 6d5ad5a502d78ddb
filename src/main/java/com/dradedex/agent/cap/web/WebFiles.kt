package com.dradedex.agent.cap.web

import android.content.Context
import java.io.File

/**
 * Files the pages leave behind: downloads and uploads staged under the app's cache and the
 * sandbox gate's `web` folder.
 */
object WebFiles {
    const val STALE_MS = 24L * 3600 * 1000

    fun dirs(context: Context, gate: File): List<File> = listOf(File(context.cacheDir, "web"), File(gate, "web"))

    /** Deletes the files older than [STALE_MS]; returns how many went. */
    fun clearStale(context: Context, gate: File, now: Long = System.currentTimeMillis()): Int {
        var removed = 0
        for (dir in dirs(context, gate)) {
            dir.walkBottomUp().filter { it != dir }.forEach { f ->
                if (f.isFile && now - f.lastModified() > STALE_MS && f.delete()) removed++
                else if (f.isDirectory && f.list()?.isEmpty() == true) f.delete()
            }
        }
        return removed
    }
}
