/*
 * Downloads one model weight file into a per-app directory and publishes progress through a
 * StateFlow, resuming from a ".part" file with HTTP Range. startDownload builds an ordered list of
 * source URLs and hands each one to tryDownloadFromUrl until one succeeds. That method streams
 * bytes into the part file, hashes it with computeSha256, and moves it to the final file only when
 * the hash matches. Cancellation is shared through isCancelled and activeCall, which
 * cancelDownload sets and cancels from any thread, while purgeWeights and getDiskUsageBytes act on
 * the whole directory.
 */
package com.dradedex.agent.edge

import android.content.Context
import com.dradedex.agent.core.net.NetProxy
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * MnnPocketModelStore
 *
 * 端侧模型存储与分发服务。
 *
 * 功能：
 *   1. 管理模型文件路径（ExternalFilesDir）
 *   2. 下载策略：优先国内镜像（ModelScope），HuggingFace 镜像备用
 *   3. 进度回调（Flow<DownloadState>）与断点续传支持（HTTP Range）
 *   4. SHA-256 完整性校验（防止损坏或被篡改）
 */
class MnnPocketModelStore(
    private val context: Context? = null,
    // 可选的目录覆盖
    private val baseDir: File? = null,
    // 可选的 HttpClient 注入
    httpClient: OkHttpClient? = null
) {
    companion object {
        const val DIR_NAME = "mnn_pocket"
        const val DEC_MODEL_NAME = "mnn_pocket_0.3b_dec.mnn"
        const val GEN_MODEL_NAME = "mnn_pocket_0.3b_q4.mnn"
        
        /**
         * Compared case-insensitively against the lowercase hex from computeSha256; callers may
         * pass a different expected digest instead.
         */
        const val EXPECTED_SHA256 = "c9e0f2950718c057aeb2c20e5b8dd669cd02477c6c355b46d153256a312a248d"
        const val EXPECTED_SIZE_MB = 164
        /**
         * Used as the progress denominator only when the server reports no content length.
         */
        const val EXPECTED_TOTAL_BYTES = 171481330L // 约 164MB

        /**
         * With no argument and no SOURCES_PROPERTY, these are tried in the order API URL,
         * ModelScope mirror, then this HF mirror.
         */
        const val HF_MIRROR_URL = "https://hf-mirror.com/taobao-mnn/MNN-Pocket-0.3B-MNN/resolve/main/llm.mnn.weight"
        const val DEFAULT_MIRROR_URL = "https://www.modelscope.cn/models/MNN/MNN-Pocket-0.3B-MNN/resolve/master/llm.mnn.weight"
        const val DEFAULT_MODELSCOPE_URL = "https://modelscope.cn/api/v1/models/MNN/MNN-Pocket-0.3B-MNN/repo?Revision=master&FilePath=llm.mnn.weight"

        /** Setting (system property): comma-separated source URLs tried in order instead of the three defaults. */
        const val SOURCES_PROPERTY = "hana.edge.model.urls"
    }

    /**
     * Built only when no client is injected; an injected client is used as-is, without these
     * timeouts or redirect settings.
     */
    private val client: OkHttpClient = httpClient ?: NetProxy.sharedClientBuilder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * The initial state comes from disk: Ready if the final file exists and is non-empty, with no
     * hash check at this point.
     */
    private val _downloadState = MutableStateFlow<DownloadState>(
        if (isReady) DownloadState.Ready else DownloadState.NotDownloaded
    )
    val downloadState: StateFlow<DownloadState> = _downloadState.asStateFlow()

    /**
     * Shared by the read loop and cancelDownload; startDownload resets it to false before each
     * run.
     */
    private val isCancelled = AtomicBoolean(false)

    /**
     * Holds the call in progress so cancelDownload can abort a blocked read; it is cleared in the
     * finally block after each attempt.
     */
    @Volatile
    private var activeCall: Call? = null

    @Volatile
    private var downloadJob: Job? = null

    fun getModelDir(): File {
        // Resolution order is baseDir, then the app's external files dir, then internal files dir,
        // then a relative path when there is no Context; the directory is created on every call.
        val dir = baseDir ?: context?.getExternalFilesDir(DIR_NAME) ?: context?.filesDir?.resolve(DIR_NAME) ?: File("build/tmp/$DIR_NAME")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    fun getDecModelFile(): File = File(getModelDir(), DEC_MODEL_NAME)
    fun getGenModelFile(): File = File(getModelDir(), GEN_MODEL_NAME)
    /**
     * The part file lives in the same directory as the final file, so a successful hash check can
     * rename it rather than copy it.
     */
    fun getPartFile(): File = File(getModelDir(), "$DEC_MODEL_NAME.part")

    /**
     * Checks only existence and non-zero length; startDownload re-hashes the file before trusting
     * it.
     */
    val isReady: Boolean
        get() = getDecModelFile().exists() && getDecModelFile().length() > 0

    /**
     * 启动或继续模型下载（断点续传）。
     * @param mirrorUrl 单一备选镜像 URL。若为空则按 [SOURCES_PROPERTY] 设置的地址，未设置时按魔搭 API -> 魔搭镜像 -> HF 镜像的顺序回源。
     */
    suspend fun startDownload(
        mirrorUrl: String? = null,
        expectedSha256: String = EXPECTED_SHA256
    ) = withContext(Dispatchers.IO) {
        // An existing final file is re-hashed, and a mismatch deletes it so it is downloaded
        // again; any part file is left for resuming.
        if (isReady) {
            if (verifyChecksum(getDecModelFile(), expectedSha256)) {
                _downloadState.value = DownloadState.Ready
                return@withContext
            } else {
                getDecModelFile().delete()
            }
        }

        // An explicit mirrorUrl wins. Otherwise the property is split on commas, trimmed and
        // stripped of blanks, so " a, ,b" becomes [a, b], and an empty result falls back to the
        // defaults.
        val urlsToTry = if (mirrorUrl != null) {
            listOf(mirrorUrl)
        } else {
            System.getProperty(SOURCES_PROPERTY)?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.takeIf { it.isNotEmpty() }
                ?: listOf(DEFAULT_MODELSCOPE_URL, DEFAULT_MIRROR_URL, HF_MIRROR_URL)
        }

        this@MnnPocketModelStore.isCancelled.set(false)
        // Each failing source overwrites this, so the final Error state carries the last source's
        // reason.
        var errMsg = "未知下载错误"

        for (urlStr in urlsToTry) {
            if (this@MnnPocketModelStore.isCancelled.get()) {
                _downloadState.value = DownloadState.NotDownloaded
                return@withContext
            }
            // Failed sources leave the part file in place, so the next URL resumes from the bytes
            // the previous one wrote.
            val downloaded = tryDownloadFromUrl(urlStr, expectedSha256) { reason ->
                errMsg = reason
            }
            if (downloaded) {
                return@withContext
            }
        }

        // Reached only when every source failed or a cancel stopped the loop.
        if (this@MnnPocketModelStore.isCancelled.get()) {
            _downloadState.value = DownloadState.NotDownloaded
        } else {
            _downloadState.value = DownloadState.Error(errMsg, canRetry = true)
        }
    }

    private fun tryDownloadFromUrl(
        targetUrl: String,
        expectedSha256: String,
        onError: (String) -> Unit
    ): Boolean {
        try {
            val partFile = getPartFile()
            // The existing part length becomes the Range start; for example, 1000 bytes gives
            // "bytes=1000-".
            val partLen = if (partFile.exists()) partFile.length() else 0L

            val requestBuilder = Request.Builder()
                .url(targetUrl)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36 HanaAgent/5.0")

            // 若有部分块，启用 HTTP Range 断点续传
            if (partLen > 0) {
                requestBuilder.header("Range", "bytes=$partLen-")
            }

            var response = client.newCall(requestBuilder.build()).also { activeCall = it }.execute()

            // 如果遇到 416 Range 越界（通常是本地 part 文件和远程大小不一致）
            var currentPartLen = partLen
            // A 416 means the offset is past the remote file, so the part is discarded and the
            // whole file is requested again without Range.
            if (response.code == 416 && partLen > 0) {
                response.close()
                partFile.delete()
                currentPartLen = 0L
                // 立即以全量下载方式重试
                val retryBuilder = Request.Builder()
                    .url(targetUrl)
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36 HanaAgent/5.0")
                response = client.newCall(retryBuilder.build()).also { activeCall = it }.execute()
            }

            // Any non-2xx status fails this source without touching the part file.
            if (!response.isSuccessful && response.code != 206) {
                response.close()
                onError("HTTP 下载错误: ${response.code}")
                return false
            }

            val body = response.body ?: run {
                onError("响应体为空")
                return false
            }

            // Only 206 means the server honoured Range; a 200 restarts from zero, and the stream
            // below then overwrites instead of appending.
            val isResume = response.code == 206
            // 修正总长度：如果是断点续传，contentLength 为剩余长度，总长度 = 剩余长度 + 已有长度
            val rawTotalBytes = body.contentLength()
            // On resume, contentLength is only the remainder, so 1000 bytes on disk plus 500
            // remaining gives 1500; an unknown length (-1) falls back to EXPECTED_TOTAL_BYTES.
            var effectiveTotalBytes = if (rawTotalBytes > 0) (if (isResume) rawTotalBytes + currentPartLen else rawTotalBytes)
                            else EXPECTED_TOTAL_BYTES

            var currentDownloaded = if (isResume) currentPartLen else 0L
            val buffer = ByteArray(32 * 1024)
            var bytesRead: Int

            val ins = body.byteStream()
            val os = FileOutputStream(partFile, isResume)

            var lastSpeedUpdateTime = System.currentTimeMillis()
            var bytesSinceLastUpdate = 0L

            os.use {
                ins.use {
                    while (ins.read(buffer).also { bytesRead = it } != -1) {
                        // Cancel is checked once per 32 KB chunk; returning here keeps the written
                        // bytes for a later resume, and the use blocks close both streams.
                        if (this@MnnPocketModelStore.isCancelled.get()) {
                            return false
                        }

                        os.write(buffer, 0, bytesRead)
                        currentDownloaded += bytesRead
                        bytesSinceLastUpdate += bytesRead

                        val now = System.currentTimeMillis()
                        val elapsed = now - lastSpeedUpdateTime
                        
                        // 每 300 毫秒刷新一次下载进度与速度瞬时值
                        if (elapsed >= 300) {
                            // Example: 614400 bytes over 300 ms gives 614400*1000/300 = 2048000
                            // B/s; progress is clamped so a small reported total can't exceed 1.
                            val speedBps = (bytesSinceLastUpdate * 1000) / elapsed.coerceAtLeast(1L)
                            val progressPercent = (currentDownloaded.toFloat() / effectiveTotalBytes).coerceIn(0f, 1f)
                            
                            _downloadState.value = DownloadState.Downloading(
                                progress = progressPercent,
                                speedBps = speedBps,
                                downloadedBytes = currentDownloaded,
                                totalBytes = effectiveTotalBytes
                            )
                            
                            lastSpeedUpdateTime = now
                            bytesSinceLastUpdate = 0L
                        }
                    }
                }
            }

            // A cancel can end the read through an exception or between chunks, so it is checked
            // again before hashing.
            if (this@MnnPocketModelStore.isCancelled.get()) return false

            // 下载完成，执行完整性哈希校验
            _downloadState.value = DownloadState.Verifying("SHA-256 校验中...")
            val actualSha = computeSha256(partFile)

            // A null hash from a read failure counts as a mismatch.
            if (actualSha != null && actualSha.equals(expectedSha256, ignoreCase = true)) {
                // 校验通过，移入正式模型文件
                if (partFile.renameTo(getDecModelFile())) {
                    _downloadState.value = DownloadState.Ready
                    return true
                } else {
                    // rename 失败时回退为 copy
                    partFile.copyTo(getDecModelFile(), overwrite = true)
                    partFile.delete()
                    _downloadState.value = DownloadState.Ready
                    return true
                }
            } else {
                // 哈希校验失败，删除文件并回源
                val failMsg = "SHA-256 完整性校验失败: 预期 $expectedSha256, 实际 $actualSha"
                onError(failMsg)
                partFile.delete()
                // The next source in startDownload may overwrite this state as soon as it starts
                // reporting progress.
                _downloadState.value = DownloadState.Error(failMsg, canRetry = true)
                return false
            }
        } catch (e: Exception) {
            // Cancelling activeCall makes the blocked read throw; that case returns quietly, so
            // startDownload reports NotDownloaded instead of Error.
            if (e is CancellationException || this@MnnPocketModelStore.isCancelled.get()) {
                return false
            }
            onError(e.message ?: "下载异常")
            return false
        } finally {
            activeCall = null
        }
    }

    /**
     * 取消正在进行的下载
     */
    fun cancelDownload() {
        // The flag is set first so the read loop stops even when no call is active to cancel.
        isCancelled.set(true)
        activeCall?.cancel()
        downloadJob?.cancel()
        // Only an active Downloading state is reset; Verifying, Error and Ready are left as they
        // are.
        if (_downloadState.value is DownloadState.Downloading) {
            _downloadState.value = DownloadState.NotDownloaded
        }
    }

    /**
     * 本地离线 SHA-256 完整性校验
     */
    suspend fun verifyChecksum(file: File? = null, expectedSha256: String = EXPECTED_SHA256): Boolean = withContext(Dispatchers.IO) {
        // With no file given, the final model file is checked.
        val targetFile = file ?: getDecModelFile()
        if (!targetFile.exists()) return@withContext false
        val actual = computeSha256(targetFile) ?: return@withContext false
        return@withContext actual.equals(expectedSha256, ignoreCase = true)
    }

    /**
     * 离线 SHA-256 校验（同步版本）。
     */
    fun verifyChecksum(file: File, expectedSha256: String): Boolean {
        if (!file.exists()) return false
        val actual = computeSha256(file) ?: return false
        return actual.equals(expectedSha256, ignoreCase = true)
    }

    /**
     * Returns null when the file is missing or unreadable; otherwise a 64-character hex string,
     * two digits for each of the 32 digest bytes.
     */
    private fun computeSha256(file: File): String? {
        if (!file.exists()) return null
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            FileInputStream(file).use { ins ->
                val buffer = ByteArray(16 * 1024)
                var len: Int
                while (ins.read(buffer).also { len = it } != -1) {
                    digest.update(buffer, 0, len)
                }
            }
            // "%02x" zero-pads each byte, so a byte of 5 becomes "05" and the string length stays
            // fixed.
            digest.digest().joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 彻底移除（注销）模型文件清理磁盘空间。
     */
    fun purgeWeights(): Boolean {
        // Cancelling first keeps a running download from writing into the directory while it is
        // deleted.
        cancelDownload()
        return try {
            // The part file goes too; the state becomes NotDownloaded even when deletion partly
            // fails and false is returned.
            val deleted = if (getModelDir().exists()) getModelDir().deleteRecursively() else true
            _downloadState.value = DownloadState.NotDownloaded
            deleted
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 获取当前已下载和解压文件的占用磁盘体积（字节）。
     */
    fun getDiskUsageBytes(): Long {
        return try {
            if (!getModelDir().exists()) return 0L
            // Every file in the tree counts, including a partial download, so a paused download
            // still reports its bytes.
            getModelDir().walkTopDown().filter { it.isFile }.map { it.length() }.sum()
        } catch (e: Exception) {
            0L
        }
    }
}
