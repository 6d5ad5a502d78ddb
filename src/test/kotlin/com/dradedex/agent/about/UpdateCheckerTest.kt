package com.dradedex.agent.about

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.UpdateServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    @get:Rule val tmp = TemporaryFolder()

    private val releases by lazy { tmp.newFolder("releases") }
    private val server by lazy { UpdateServer(releases) }

    private fun publish(version: String, vararg abis: String) = abis.forEach { abi ->
        File(releases, version).apply { mkdirs() }.resolve("$abi.apk").writeBytes(ByteArray(1000) { (it * 7 + abi.length).toByte() })
    }

    @After
    fun stop() {
        System.clearProperty(UpdateChecker.SERVER_PROPERTY)
        server.close()
    }

    @Test
    fun backgroundCheckFindsNewerVersionStoresItAndPicksTheDeviceAbi() = runBlocking {
        publish("0.2.0", "arm64-v8a")
        publish("0.3.0", "arm64-v8a", "x86_64")
        File(releases, "0.3.0/notes.txt").writeText("Faster replies")
        System.setProperty(UpdateChecker.SERVER_PROPERTY, server.latestUrl)
        val file = File(tmp.root, "update-v1.json")
        // As HanaApp builds it; MainActivity.onStart asks for the background check.
        val checker = UpdateChecker(file, "0.2.0", abis = listOf("x86_64", "arm64-v8a"))
        checker.autoCheckInBackground()
        val s = withTimeout(10_000) { checker.state.first { it.status == UpdateStatus.Available } }
        assertEquals("0.3.0", s.update?.version)
        assertEquals("Faster replies", s.update?.notes)
        assertEquals("x86_64", s.update?.apk?.abi)
        assertEquals("http://127.0.0.1:${server.port}/apk/0.3.0/x86_64.apk", s.update?.apk?.url)
        assertTrue(file.readText().contains("\"0.3.0\""))
        // A recent check is not repeated, and a restart reads the stored answer.
        checker.autoCheckInBackground()
        assertEquals(1, server.requests.count { it.contains("latest.json") })
        assertEquals("0.3.0", UpdateChecker(file, "0.2.0", listOf("x86_64")).state.value.update?.version)
        // Once 0.3.0 is installed the stored answer is no longer an update: the drawer dot goes.
        val after = UpdateChecker(file, "0.3.0", listOf("x86_64")).state.value
        assertEquals(UpdateStatus.UpToDate, after.status)
        assertNull(after.update)
    }

    @Test
    fun abiListFallsBackToUniversalAndNoFittingApkMeansNoUpdate() = runBlocking {
        publish("0.3.0", "armeabi-v7a", "universal")
        val url = server.latestUrl
        val file = File(tmp.root, "u.json")
        val picked = UpdateChecker(file, "0.2.0", listOf("arm64-v8a"), server = { url }).check()
        assertEquals("universal", picked.update?.apk?.abi)

        File(releases, "0.3.0/universal.apk").delete()
        val none = UpdateChecker(file, "0.2.0", listOf("arm64-v8a"), server = { url }).check()
        assertEquals(UpdateStatus.UpToDate, none.status)
        assertEquals("0.3.0", none.latest?.version)
        assertNull(none.update)

        val same = UpdateChecker(file, "0.3.0", listOf("armeabi-v7a"), server = { url }).check()
        assertEquals(UpdateStatus.UpToDate, same.status)
    }

    @Test
    fun failedCheckKeepsLastAnswerAndNoSettingMeansNoRequest() = runBlocking {
        publish("0.4.0", "universal")
        val url = server.latestUrl
        val file = File(tmp.root, "u.json")
        val checker = UpdateChecker(file, "0.2.0", listOf("x86"), server = { url })
        assertEquals(UpdateStatus.Available, checker.check().status)
        File(releases, "0.4.0").deleteRecursively()
        val failed = checker.check()
        assertEquals(UpdateStatus.Failed, failed.status)
        assertEquals("HTTP 404", failed.error)
        assertEquals("0.4.0", failed.update?.version)

        val off = UpdateChecker(File(tmp.root, "off.json"), "0.2.0", listOf("x86"), server = { null })
        off.autoCheckInBackground()
        assertEquals(UpdateStatus.Idle, off.check().status)
        assertEquals(2, server.requests.size)
    }

    @Test
    fun versionsCompareByNumbersAndPreReleasesComeFirst() {
        assertTrue(compareVersions("0.10.0", "0.9.2") > 0)
        assertTrue(compareVersions("0.3.0-beta.1", "0.3.0") < 0)
        assertEquals(0, compareVersions("v1.2", "1.2.0"))
    }
}
