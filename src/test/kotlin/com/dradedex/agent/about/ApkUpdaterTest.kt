package com.dradedex.agent.about

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.UpdateServer
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
// A plain application: HanaApp drops installed APKs itself at start, which would race this test.
@Config(application = android.app.Application::class)
class ApkUpdaterTest {
    @get:Rule val tmp = TemporaryFolder()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val releases by lazy { tmp.newFolder("releases") }
    private var server: UpdateServer? = null

    @After
    fun stop() {
        server?.close()
    }

    /** Publishes [bytes] as 0.3.0 for arm64 and returns the update the checker finds for it. */
    private fun update(bytes: ByteArray, chunkDelayMs: Long = 0): UpdateRelease = runBlocking {
        File(releases, "0.3.0").apply { mkdirs() }.resolve("arm64-v8a.apk").writeBytes(bytes)
        val s = UpdateServer(releases, chunkDelayMs).also { server = it }
        UpdateChecker(File(tmp.root, "update-v1.json"), "0.2.0", listOf("arm64-v8a"), server = { s.latestUrl }).check().update!!
    }

    @Test
    fun downloadPausesResumesWithRangeAndEndsReady() = runBlocking {
        val apk = Random(1).nextBytes(400 * 1024)
        val release = update(apk, chunkDelayMs = 3)
        val updater = ApkUpdater(context)
        assertEquals(DownloadPhase.Idle, updater.state.value.phase)
        val first = async(Dispatchers.IO) { updater.download(release) }
        withTimeout(10_000) { updater.state.first { it.phase == DownloadPhase.Downloading && it.bytes > 0 } }
        updater.pause()
        assertNull(first.await())
        assertEquals(DownloadPhase.Paused, updater.state.value.phase)
        val part = File(updater.apkFile("0.3.0").path + ".part")
        val had = part.length()
        assertTrue(had in 1 until apk.size)

        val file = updater.download(release)!!
        assertEquals(DownloadPhase.Ready, updater.state.value.phase)
        assertArrayEquals(apk, file.readBytes())
        assertFalse(part.exists())
        assertEquals("GET /apk/0.3.0/arm64-v8a.apk bytes=$had-", server!!.requests.last())
    }

    @Test
    fun corruptDownloadFailsAndStartsOverNextTime() = runBlocking {
        val apk = Random(2).nextBytes(50_000)
        val release = update(apk)
        // The server's file changes after the answer was given: same size, other bytes.
        File(releases, "0.3.0/arm64-v8a.apk").writeBytes(Random(3).nextBytes(50_000))
        val updater = ApkUpdater(context)
        assertNull(updater.download(release))
        assertEquals(DownloadPhase.Failed, updater.state.value.phase)
        assertEquals("checksum mismatch", updater.state.value.error)
        assertFalse(File(updater.apkFile("0.3.0").path + ".part").exists())

        assertNull(updater.download(release.copy(apk = release.apk!!.copy(url = release.apk!!.url + "-gone"))))
        assertEquals("HTTP 404", updater.state.value.error)
        assertEquals("no APK for this device", ApkUpdater(context).run { download(release.copy(apk = null)); state.value.error })
    }

    @Test
    fun dropInstalledRemovesApksNotNewerThanTheInstalledVersion() {
        val updater = ApkUpdater(context)
        val dir = updater.apkFile("x").parentFile!!.apply { mkdirs() }
        listOf("hana-0.1.0.apk", "hana-0.2.0.apk.part", "hana-0.2.0.apk", "hana-0.3.0.apk", "hana-0.3.0.apk.part", "notes.txt")
            .forEach { File(dir, it).writeText("x") }
        assertEquals(3, updater.dropInstalled())
        assertEquals(listOf("hana-0.3.0.apk", "hana-0.3.0.apk.part", "notes.txt"), dir.list()!!.sorted())
    }
}
