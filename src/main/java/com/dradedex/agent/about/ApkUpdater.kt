package com.dradedex.agent.about

import android.content.Context
import com.dradedex.agent.BuildConfig
import java.io.File

/** The update APKs kept in files/updates/ as hana-<version>.apk (a download in progress ends in .part). */
class ApkUpdater(private val context: Context) {
    private val dir = File(context.filesDir, "updates")

    /**
     * Deletes downloaded APKs (and leftover .part files) whose version is not newer than the
     * installed one: once an update is installed its APK is dead weight. Returns how many went.
     */
    fun dropInstalled(): Int {
        val installed = installedVersion()
        val files = dir.listFiles() ?: return 0
        return files.count { f ->
            val version = NAME.matchEntire(f.name)?.groupValues?.get(1) ?: return@count false
            compareVersions(version, installed) <= 0 && f.delete()
        }
    }

    private fun installedVersion(): String =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
            ?: BuildConfig.VERSION_NAME

    companion object {
        private val NAME = Regex("""hana-(.+)\.apk(\.part)?""")
    }
}
