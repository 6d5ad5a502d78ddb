package com.dradedex.agent.edge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ModelDownloadServer
import java.io.File
import java.security.MessageDigest
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class MnnPocketModelStoreTest {
    @get:Rule val tmp = TemporaryFolder()

    private val model = Random(7).nextBytes(320 * 1024)
    private val sha = MessageDigest.getInstance("SHA-256").digest(model).joinToString("") { "%02x".format(it) }
    private var server: ModelDownloadServer? = null

    /** Serves the model (and a corrupt copy as bad.bin); the sources setting lists [sources]. */
    private fun serve(vararg sources: Pair<String, String>, down: Set<String> = emptySet(), chunkDelayMs: Long = 0): ModelDownloadServer {
        server?.close()
        val root = tmp.newFolder()
        File(root, "model.bin").writeBytes(model)
        File(root, "bad.bin").writeBytes(model.copyOf().also { it[0] = (it[0] + 1).toByte() })
        val s = ModelDownloadServer(root, chunkDelayMs, down).also { server = it }
        System.setProperty(MnnPocketModelStore.SOURCES_PROPERTY, sources.joinToString(",") { s.url(it.first, it.second) })
        return s
    }

    private fun store() = MnnPocketModelStore(baseDir = File(tmp.root, "models"))

    @After
    fun stop() {
        server?.close()
        System.clearProperty(MnnPocketModelStore.SOURCES_PROPERTY)
    }

    @Test
    fun downloadFallsBackAcrossSourcesUntilTheHashMatches() = runBlocking {
        val s = serve("hub" to "model.bin", "mirror" to "bad.bin", "hf" to "model.bin", down = setOf("hub"))
        val store = store()
        assertEquals(DownloadState.NotDownloaded, store.downloadState.value)
        store.startDownload(expectedSha256 = sha)
        assertEquals(DownloadState.Ready, store.downloadState.value)
        assertEquals(listOf("GET /hub/model.bin", "GET /mirror/bad.bin", "GET /hf/model.bin"), s.requests)
        assertArrayEquals(model, store.getDecModelFile().readBytes())
        assertFalse(store.getPartFile().exists())
        // The engine over this store is now ready.
        assertTrue(MnnPocketEngine(store = store).isReady)
    }

    @Test
    fun cancelKeepsThePartAndRetryResumesWithRange() = runBlocking {
        val s = serve("hub" to "model.bin", chunkDelayMs = 15)
        val store = store()
        val first = async(Dispatchers.IO) { store.startDownload(expectedSha256 = sha) }
        val progress = withTimeout(10_000) { store.downloadState.first { it is DownloadState.Downloading } } as DownloadState.Downloading
        assertEquals(model.size.toLong(), progress.totalBytes)
        store.cancelDownload()
        first.await()
        assertEquals(DownloadState.NotDownloaded, store.downloadState.value)
        val had = store.getPartFile().length()
        assertTrue(had in 1 until model.size)

        store.startDownload(expectedSha256 = sha)
        assertEquals(DownloadState.Ready, store.downloadState.value)
        assertTrue(s.requests.last().startsWith("GET /hub/model.bin bytes="))
        assertArrayEquals(model, store.getDecModelFile().readBytes())
    }

    @Test
    fun failedSourcesEndInARetryableErrorAndAStalePartRestarts() = runBlocking {
        serve("hub" to "bad.bin", "hf" to "missing.bin")
        val store = store()
        store.startDownload(expectedSha256 = sha)
        val error = store.downloadState.value as DownloadState.Error
        assertTrue(error.canRetry)
        assertTrue(error.message.contains("404"))
        assertFalse(store.isReady)

        // A part longer than the file gets 416; the store drops it and downloads from zero.
        val s = serve("hub" to "model.bin")
        store.getPartFile().writeBytes(ByteArray(model.size + 10))
        store.startDownload(expectedSha256 = sha)
        assertEquals(DownloadState.Ready, store.downloadState.value)
        assertEquals(listOf("GET /hub/model.bin bytes=${model.size + 10}-", "GET /hub/model.bin"), s.requests)
        assertArrayEquals(model, store.getDecModelFile().readBytes())
    }
}
