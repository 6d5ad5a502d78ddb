package com.dradedex.agent.cap.sandbox

import com.dradedex.agent.core.cap.sandbox.SandboxStatus
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RootfsInstallerTest {
    private val rootfs = listOf("etc/" to "", "usr/" to "", "etc/os-release" to "ID=test\n", "bin/tool" to "echo tool\n")

    @Test
    fun installsFromTheBundleThenResetsAndClearsWorkspaces() = runBlocking {
        val f = SandboxFixture()
        File(f.dirs.userSkills, "pdf/scripts").mkdirs()
        File(f.dirs.userSkills, "pdf/scripts/merge.sh").writeText("echo merged\n")
        val steps = mutableListOf<InstallStep>()
        f.installer(SandboxFixture.bundle("v1", rootfs)).install { step, _ -> steps += step }

        assertEquals(InstallStep.entries, steps)
        assertEquals(SandboxStatus.Ready(false), f.state.status.value)
        assertEquals("v1", f.state.installedVersion)
        assertEquals("ID=test\n", File(f.dirs.rootfs, "etc/os-release").readText())
        assertEquals("nameserver 192.0.2.53\n", File(f.dirs.rootfs, "etc/resolv.conf").readText())
        assertTrue(File(f.dirs.rootfs, "usr/local/bin/hana").canExecute())
        assertEquals("/proc/self/fd/0", java.nio.file.Files.readSymbolicLink(File(f.dirs.rootfs, "dev/stdin").toPath()).toString())
        assertEquals("echo merged\n", File(f.dirs.skills, "pdf/scripts/merge.sh").readText())
        assertFalse(File(f.dirs.root, "rootfs.new").exists())

        // A second install at the same version has nothing left to do.
        steps.clear()
        f.installer(SandboxFixture.bundle("v1", rootfs)).install { step, _ -> steps += step }
        assertEquals(listOf(InstallStep.Done), steps)

        // Per-workspace disk use, and clearing the workspaces.
        File(f.dirs.workspace("c1"), "data.bin").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(3000))
        File(f.dirs.workspace("c2"), "x").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(10))
        assertEquals(3000L, f.sandbox.workspaceBytes("c1"))
        f.dirs.tree.shared { f.dirs.removeSandbox("c2") }
        assertFalse(f.dirs.workspace("c2").exists())
        f.installer(SandboxFixture.bundle("v1", rootfs)).clearWorkspaces()
        assertEquals(0L, f.sandbox.workspaceBytes("c1"))

        f.installer(SandboxFixture.bundle("v1", rootfs)).reset()
        assertEquals(SandboxStatus.NotInstalled, f.state.status.value)
        assertFalse(f.dirs.root.exists())
    }

    @Test
    fun aWrongHashBreaksTheInstallAndTheNextOneResumesAtExtract() = runBlocking {
        val f = SandboxFixture()
        val bad = SandboxFixture.bundle("v1", rootfs, sha = "0".repeat(64))
        runCatching { f.installer(bad).install { _, _ -> } }
        val s = f.state.status.value
        assertTrue(s is SandboxStatus.Broken && "checksum" in s.reason)
        assertFalse(File(f.dirs.rootfs, "etc/os-release").exists())
        assertFalse(File(f.dirs.root, "rootfs.new").exists())
        assertEquals(InstallStep.Check, f.state.completedStep())

        val steps = mutableListOf<InstallStep>()
        f.installer(SandboxFixture.bundle("v1", rootfs)).install { step, _ -> steps += step }
        assertEquals(InstallStep.Extract, steps.first())
        assertEquals(SandboxStatus.Ready(false), f.state.status.value)
    }

    @Test
    fun anInstallCutAfterExtractUnpacksTheNewBundleAfterAnUpdate() = runBlocking {
        val f = SandboxFixture()
        f.installer(SandboxFixture.bundle("v1", rootfs)).install { _, _ -> }
        f.state.markStep(InstallStep.Extract, "v1") // cut off before Configure
        f.installer(SandboxFixture.bundle("v2", rootfs.dropLast(1) + ("bin/tool" to "echo v2\n"))).install { _, _ -> }
        assertEquals("echo v2\n", File(f.dirs.rootfs, "bin/tool").readText())
        assertEquals("v2", f.state.installedVersion)
    }

    @Test
    fun unsafeArchivePathsAndMissingSpaceAreRefused() = runBlocking {
        val f = SandboxFixture()
        runCatching { f.installer(SandboxFixture.bundle("v1", listOf("../evil" to "x"))).install { _, _ -> } }
        assertTrue((f.state.status.value as SandboxStatus.Broken).reason.contains("unsafe path"))
        assertFalse(File(f.dirs.root, "evil").exists())

        val g = SandboxFixture()
        g.state.resetting() // the same preferences hold the first run's step marker
        runCatching { g.installer(SandboxFixture.bundle("v1", rootfs), free = 1000).install { _, _ -> } }
        assertTrue((g.state.status.value as SandboxStatus.Broken).reason.startsWith("Not enough space"))
        assertEquals(null, g.state.completedStep())
    }
}
