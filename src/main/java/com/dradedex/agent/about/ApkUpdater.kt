package com.dradedex.agent.about

import android.content.Context
import com.dradedex.agent.BuildConfig
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * Downloads an update's APK into files/updates/ as hana-<version>.apk. The bytes go to a .part
 * file first, so a paused or broken download resumes from where it stopped (HTTP Range); the file
 * is renamed only once its size and SHA-256 match the release.
 */
class ApkUpdater(
    private val context: Context,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build(),
) {
    /** The download's phase, bytes so far and expected total (-1 when unknown). */
    data class Progress(
        val phase: DownloadPhase = DownloadPhase.Idle,
        val version: String? = null,
        val bytes: Long = 0L,
        val total: Long = -1L,
        val file: File? = null,
        val error: String? = null,
    )

    private val dir = File(context.filesDir, "updates")
    private val _state = MutableStateFlow(Progress())
    val state: StateFlow<Progress> = _state.asStateFlow()

    @Volatile private var pauseRequested = false
    @Volatile private var call: Call? = null

    /** The finished APK's place for [version]. */
    fun apkFile(version: String): File = File(dir, "$PREFIX$version.apk")

    /**
     * Downloads [release]'s APK, resuming a .part left by an earlier try; returns the verified
     * file, or null when paused or failed (see [state]).
     */
    suspend fun download(release: UpdateRelease): File? = withContext(Dispatchers.IO) {
        val apk = release.apk ?: return@withContext fail(release.version, "no APK for this device")
        val target = apkFile(release.version)
        if (target.isFile && matches(target, apk)) {
            _state.value = Progress(DownloadPhase.Ready, release.version, target.length(), target.length(), target)
            return@withContext target
        }
        dir.mkdirs()
        pauseRequested = false
        val part = File(target.path + ".part")
        try {
            fetch(release.version, apk, part, retried = false)
                ?: return@withContext null
        } catch (e: CancellationException) {
            _state.value = _state.value.copy(phase = DownloadPhase.Paused)
            throw e
        } catch (e: IOException) {
            // The .part stays, so the next try resumes.
            if (pauseRequested) {
                _state.value = _state.value.copy(phase = DownloadPhase.Paused)
                return@withContext null
            }
            return@withContext fail(release.version, e.message ?: e.javaClass.simpleName)
        } finally {
            call = null
        }
        if (!matches(part, apk)) {
            part.delete()
            return@withContext fail(release.version, "checksum mismatch")
        }
        target.delete()
        if (!part.renameTo(target)) return@withContext fail(release.version, "cannot move ${part.name}")
        _state.value = Progress(DownloadPhase.Ready, release.version, target.length(), target.length(), target)
        target
    }

    /** Stops a running download after the current block; [download] again resumes it. */
    fun pause() {
        pauseRequested = true
        call?.cancel()
    }

    /** Streams the body into [part]; null when paused. */
    private fun fetch(version: String, apk: UpdateApk, part: File, retried: Boolean): File? {
        var have = if (part.isFile) part.length() else 0L
        if (apk.size in 0 until have) {
            part.delete()
            have = 0L
        }
        val request = Request.Builder().url(apk.url).apply {
            if (have > 0) header("Range", "bytes=$have-")
        }.build()
        val c = client.newCall(request).also { call = it }
        c.execute().use { response ->
            if (response.code == 416 && have > 0 && !retried) {
                // The server's file is not the one the .part began; start over.
                part.delete()
                return fetch(version, apk, part, retried = true)
            }
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            val resumed = response.code == 206
            if (!resumed) have = 0L
            val length = response.body.contentLength()
            val total = when {
                apk.size >= 0 -> apk.size
                length >= 0 -> have + length
                else -> -1L
            }
            var bytes = have
            _state.value = Progress(DownloadPhase.Downloading, version, bytes, total)
            val buffer = ByteArray(BLOCK)
            var sinceReport = 0L
            response.body.byteStream().use { input ->
                FileOutputStream(part, resumed).use { out ->
                    while (true) {
                        if (pauseRequested) {
                            _state.value = Progress(DownloadPhase.Paused, version, bytes, total)
                            return null
                        }
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        bytes += n
                        sinceReport += n
                        if (sinceReport >= REPORT_EVERY) {
                            sinceReport = 0L
                            _state.value = Progress(DownloadPhase.Downloading, version, bytes, total)
                        }
                    }
                }
            }
            _state.value = Progress(DownloadPhase.Downloading, version, bytes, total)
            return part
        }
    }

    private fun fail(version: String, error: String): File? {
        _state.value = _state.value.copy(phase = DownloadPhase.Failed, version = version, error = error)
        return null
    }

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

    private fun matches(file: File, apk: UpdateApk): Boolean {
        if (apk.size >= 0 && file.length() != apk.size) return false
        val expected = apk.sha256 ?: return true
        return sha256(file).equals(expected, ignoreCase = true)
    }

    companion object {
        private const val PREFIX = "hana-"
        private val NAME = Regex("""hana-(.+)\.apk(\.part)?""")
        private const val BLOCK = 16 * 1024
        private const val REPORT_EVERY = 64 * 1024L

        fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(BLOCK)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    digest.update(buffer, 0, n)
                }
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
